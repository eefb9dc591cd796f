/*
 * Stand-in for at.bestsolution.jface.viewers.EmulatedNativeCheckBoxLabelProvider (a JFace snippet
 * class that no registry serves): only the members ModificaServeisTreeViewer calls. It draws a
 * plain check box image for each row from isChecked.
 */
package at.bestsolution.jface.viewers;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public abstract class EmulatedNativeCheckBoxLabelProvider extends ColumnLabelProvider {

	private final Image checked;
	private final Image unchecked;

	public EmulatedNativeCheckBoxLabelProvider(ColumnViewer viewer) {
		Display display = viewer.getControl().getDisplay();
		checked = drawBox(display, true);
		unchecked = drawBox(display, false);
		viewer.getControl().addDisposeListener(e -> {
			checked.dispose();
			unchecked.dispose();
		});
	}

	/**
	 * Draws a fixed 13-pixel box on the list background colour, while the JFace snippet class
	 * captures images of a real native check button, so here the look does not follow the
	 * platform.
	 */
	private static Image drawBox(Display display, boolean tick) {
		Image image = new Image(display, 13, 13);
		GC gc = new GC(image);
		gc.setBackground(display.getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		gc.fillRectangle(0, 0, 13, 13);
		gc.setForeground(display.getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW));
		gc.drawRectangle(0, 0, 12, 12);
		if (tick) {
			gc.setLineWidth(2);
			gc.drawPolyline(new int[] { 3, 6, 5, 9, 10, 3 });
		}
		gc.dispose();
		return image;
	}

	protected abstract boolean isChecked(Object element);

	@Override
	public Image getImage(Object element) {
		return isChecked(element) ? checked : unchecked;
	}
}
