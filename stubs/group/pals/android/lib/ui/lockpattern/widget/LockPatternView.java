// Stand-in for the pattern-lock library's LockPatternView, which no registry serves: a placeholder
// for drawing, a 3x3 grid of buttons tapped in order. A taken cell shows its place in the pattern,
// unless in stealth mode; each cell can be taken once.
package group.pals.android.lib.ui.lockpattern.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class LockPatternView extends LinearLayout implements View.OnClickListener {

	/** A cell of the grid, row and column from 0 to 2. */
	public static class Cell {
		public final int row, column;

		private Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		public static Cell of(int row, int column) {
			return new Cell(row, column);
		}
	}

	private final List<Cell> mPattern = new ArrayList<Cell>();
	private final List<Button> mButtons = new ArrayList<Button>();
	private boolean mStealth;

	public LockPatternView(Context context) {
		this(context, null);
	}

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		for (int row = 0; row < 3; row++) {
			LinearLayout line = new LinearLayout(context);
			for (int col = 0; col < 3; col++) {
				Button b = new Button(context);
				b.setTag(Cell.of(row, col));
				b.setOnClickListener(this);
				mButtons.add(b);
				line.addView(b, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			}
			addView(line, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}
	}

	@Override
	public void onClick(View v) {
		// Each button holds its own Cell, so contains() finds a cell taken before.
		Cell cell = (Cell) v.getTag();
		if (mPattern.contains(cell))
			return;
		mPattern.add(cell);
		if (!mStealth)
			((Button) v).setText(String.valueOf(mPattern.size()));
	}

	/** The cells taken, in order. */
	public List<Cell> getPattern() {
		return new ArrayList<Cell>(mPattern);
	}

	public void clearPattern() {
		mPattern.clear();
		for (Button b : mButtons)
			b.setText("");
	}

	public void setInStealthMode(boolean stealth) {
		mStealth = stealth;
	}
}
