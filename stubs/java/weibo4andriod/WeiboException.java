package weibo4andriod;

/**
 * Stand-in for the weibo SDK's WeiboException: a refused call.
 */
public class WeiboException extends Exception {

	private static final long serialVersionUID = 1L;

	public WeiboException(String msg) {
		super(msg);
	}
}
