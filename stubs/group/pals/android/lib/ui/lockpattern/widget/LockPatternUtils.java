// Stand-in for the pattern-lock library's LockPatternUtils, which no registry serves: the key of a
// pattern is the SHA-1 of its cells in drawing order, one byte a cell (row * 3 + column), in hex.
package group.pals.android.lib.ui.lockpattern.widget;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class LockPatternUtils {

	public static String patternToSha1(List<LockPatternView.Cell> pattern) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			for (LockPatternView.Cell cell : pattern)
				md.update((byte) (cell.row * 3 + cell.column));
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest())
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
