/*
 * Adapts a vertical JavaFX ScrollBar to the terminal's VDUScrollBar contract. It keeps its own
 * copy of the extent and maximum the terminal supplied, while the control itself ranges over max
 * minus extent. A value change is reported to the registered ScrollListeners whether it comes from
 * the user dragging or from setValue or setValues. The adjusting flag stops the control's own
 * value listener from firing a second event during these programmatic updates.
 */
package com.sshtools.terminal.vt.javafx;

import com.sshtools.terminal.emulation.VDUScrollBar;
import com.sshtools.terminal.emulation.events.ScrollEvent;
import com.sshtools.terminal.emulation.events.ScrollListener;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Orientation;
import javafx.scene.control.ScrollBar;

public class JavaFXScrollBar implements VDUScrollBar<ScrollBar> {

	private ScrollBar scrollBar;
	private List<ScrollListener> listeners = new ArrayList<>();
	private boolean adjusting;
	private boolean autoHide = true;
	private int extent;
	private int max;

	public JavaFXScrollBar() {
		this(new ScrollBar());
		this.scrollBar.orientationProperty().set(Orientation.VERTICAL);
	}
	
	/**
	 * The panel is handed this wrapper, not the bare control.
	 */
	public JavaFXScrollBar(JavaFXTerminalPanel display) {
		this();
		display.setScrollBar(this);
	}

	public JavaFXScrollBar(ScrollBar scrollBar) {
		this.scrollBar = scrollBar;
		this.scrollBar.getStyleClass().add("vdu-scroll-bar");
		// Binding managed to visible means a hidden bar also gives up its layout space.
		scrollBar.managedProperty().bind(scrollBar.visibleProperty());
		scrollBar.valueProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				if (!adjusting) {
					fireValueChange();
				}
			}
		});
	}

	/**
	 * Get whether the scrollbar automatically hides itself the scroll extent is the
	 * same as the maximum.
	 * 
	 * @return auto hide
	 */
	public boolean isAutoHide() {
		return autoHide;
	}

	/**
	 * Set whether the scrollbar automatically hides itself the scroll extent is the
	 * same as the maximum.
	 * 
	 * @param autoHide auto hide
	 */
	public void setAutoHide(boolean autoHide) {
		if (this.autoHide != autoHide) {
			// Turning auto-hide off always shows the bar; turning it on hides it only when max
			// equals extent.
			scrollBar.setVisible(!autoHide || max != extent);
			this.autoHide = autoHide;
		}
	}

	@Override
	public ScrollBar getNativeComponent() {
		return scrollBar;
	}

	@Override
	public void addScrollListener(ScrollListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeScrollListener(ScrollListener listener) {
		listeners.remove(listener);
	}

	@Override
	public int getValue() {
		return scrollBar.valueProperty().intValue();
	}

	@Override
	public int getMaximum() {
		return max;
	}

	@Override
	public int getExtent() {
		return extent;
	}

	@Override
	public void setValue(int value) {
		if (scrollBar.valueProperty().intValue() != value) {
			adjusting = true;
			try {
				scrollBar.valueProperty().set(value);
				fireValueChange();
			} finally {
				adjusting = false;
			}
		}
	}

	@Override
	public void setValues(int value, int extent, int min, int max) {
		try {
			this.extent = extent;
			this.max = max;
			adjusting = true;
			try {
				scrollBar.setMin(min);
				// The control's range is max minus extent, so the value is the top row shown. For
				// example, max 100 and extent 24 give a range of 0..76 when min is 0, and a thumb
				// of max(64, 76×0.24≈18.2) = 64.
				double dmax = (double) max - extent;
				double fac = extent / (double) max;
				scrollBar.setMax(dmax);
				scrollBar.setUnitIncrement(6);
				scrollBar.setVisibleAmount(Math.max(64, dmax * fac));
				scrollBar.setValue(value);
				if (autoHide) {
					scrollBar.setVisible(extent != max);
				}
				fireValueChange();
			} finally {
				adjusting = false;
			}
		} catch (Throwable w) {
			// Any failure is printed and swallowed, so callers never receive an exception from
			// this method.
			w.printStackTrace();
		}
	}

	@Override
	public int getUnitIncrement() {
		return scrollBar.unitIncrementProperty().intValue();
	}

	private void fireValueChange() {
		int s = listeners.size();
		int v = (int) scrollBar.getValue();
		// Listeners are notified in reverse order of registration, each with a new event carrying
		// the truncated current value.
		for (int i = s - 1; i >= 0; i--) {
			listeners.get(i).scrollEvent(new ScrollEvent(this, 0, v));
		}
	}
}
