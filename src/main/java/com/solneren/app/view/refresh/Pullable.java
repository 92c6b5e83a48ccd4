package com.solneren.app.view.refresh;

/**
 * 类似于ListView,ScrollView等可以识别是否滑动到底部或者是否可以向下滑动的控件
 * 应当实现这个接口
 */
public interface Pullable {
	/**
	 * 判断是否可以下拉，如果不需要下拉功能可以直接return false
	 *
	 * @return true 如果可以下拉否则返回false
	 */
	boolean canPullDown();

	/**
	 * 判断是否可以上拉，如果不需要上拉功能可以直接return false
	 *
	 * @return true 如果可以上拉否则返回false
	 */
	boolean canPullUp();
}
