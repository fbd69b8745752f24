package com.Quasator.LaguJawa;

/**
 * The styled attributes of the app's own views, declared in res/values/attrs.xml.
 */
final class ViewAttrs {
	private ViewAttrs() {
	}

	static final class Styleable {
		static final int[] SlidingPanel = R.styleable.SlidingPanel;
		static final int[] TintableImageView = R.styleable.TintableImageView;

		private Styleable() {
		}
	}
}
