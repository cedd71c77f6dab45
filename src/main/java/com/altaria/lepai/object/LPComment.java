/*
 * Holds one comment's text, author id and timestamp. The two-argument constructor keeps the
 * default author id. getCommentTime returns the time formatted by StringUtil, not the raw
 * milliseconds.
 */
package com.altaria.lepai.object;

import com.altaria.lepai.utils.StringUtil;

public class LPComment {

	private String comment = "";
	private String commentUserid = "56网友";
	private long commentTime = System.currentTimeMillis();

	public LPComment(String comment, long commentTime) {
		this.comment = comment;
		this.commentTime = commentTime;
	}

	public LPComment(String comment, String commentUserid, long commentTime) {
		this.comment = comment;
		this.commentUserid = commentUserid;
		this.commentTime = commentTime;
	}

	public String getComment() {
		return comment;
	}

	public String getCommentUserid() {
		return commentUserid;
	}

	public String getCommentTime() {
		return StringUtil.formatCommentTime(commentTime);
	}

}
