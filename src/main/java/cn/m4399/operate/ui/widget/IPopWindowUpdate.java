/*
 * Callbacks for a new position and size, and for collapsing or extending a view.
 */
package cn.m4399.operate.ui.widget;

public interface IPopWindowUpdate {
	public void updatePos(int x, int y, int width, int height);

	public void onCollapseView();

	public void onExtendView();
}
