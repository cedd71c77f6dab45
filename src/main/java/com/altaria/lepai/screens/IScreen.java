package com.altaria.lepai.screens;

/**
 * 页面接口
 * 
 * 
 */
interface IScreen {

}
