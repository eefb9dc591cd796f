/*
 * Stand-in for bmsi.util.Diff (the GNU diff port, not served by any registry): only the members
 * that sytavik.util.DiffTemplate calls. The edit script is computed by java-diff-utils.
 */
package bmsi.util;

import java.util.Arrays;
import java.util.List;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;

public class Diff {

	private final Object[] a;
	private final Object[] b;

	public Diff(Object[] a, Object[] b) {
		this.a = a;
		this.b = b;
	}

	/**
	 * One hunk of the edit script: deleted lines of a from line0, inserted lines of b from line1.
	 */
	public static class change {
		public change link;
		public final int inserted;
		public final int deleted;
		public final int line0;
		public final int line1;

		public change(int line0, int line1, int deleted, int inserted, change old) {
			this.line0 = line0;
			this.line1 = line1;
			this.deleted = deleted;
			this.inserted = inserted;
			this.link = old;
		}
	}

	/**
	 * The hunks chained through link, first hunk first (last first when reverse).
	 */
	public change diff_2(boolean reverse) {
		List<AbstractDelta<Object>> deltas = DiffUtils.diff(Arrays.asList(a), Arrays.asList(b)).getDeltas();
		change script = null;
		for (int i = 0; i < deltas.size(); i++) {
			AbstractDelta<Object> delta = deltas.get(reverse ? i : deltas.size() - 1 - i);
			script = new change(delta.getSource().getPosition(), delta.getTarget().getPosition(),
					delta.getSource().size(), delta.getTarget().size(), script);
		}
		return script;
	}
}
