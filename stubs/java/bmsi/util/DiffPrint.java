/*
 * Stand-in for bmsi.util.DiffPrint (the GNU diff port, not served by any registry): only the
 * members that sytavik.util.DiffTemplate calls.
 */
package bmsi.util;

public class DiffPrint {

	/**
	 * Walks an edit script, handing each hunk to print_hunk.
	 */
	public abstract static class Base {
		protected Base(Object[] a, Object[] b) {
		}

		protected abstract void print_hunk(Diff.change hunk);

		public void print_script(Diff.change script) {
			for (Diff.change hunk = script; hunk != null; hunk = hunk.link) {
				print_hunk(hunk);
			}
		}
	}
}
