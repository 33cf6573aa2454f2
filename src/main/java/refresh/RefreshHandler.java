package refresh;

import in.srain.cube.views.ptr.PtrFrameLayout;

/**
 * The screens' refresh handler: onRefreshBegin on a refresh, onLoadMore when the list is scrolled to
 * its end.
 */
public interface RefreshHandler extends PtrFrameLayout.PtrHandler {
}
