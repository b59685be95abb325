/*
 * Multi-line text widget that wraps its text to the widget width and can scroll it upward. setText
 * runs the recursive layoutText, which splits the text into line slots, each with a color and an
 * x, y offset. It handles the backslash and %c control codes and moves leading full-width
 * punctuation onto the previous line. In MODE_ONCE, paintText stacks the lines in the text color
 * from scrollOffset; in any other mode it draws each slot at its laid-out position, clipped to the
 * widget, and advance scrolls it after a start delay.
 */
import javax.microedition.lcdui.Graphics;

public final class WrappedText extends Widget {

	/**
	 * Scrolling defaults: 2 pixels per step, one step every 100 delta units, starting in
	 * MODE_ONCE, which advance ignores.
	 */
	public WrappedText() {
		scrollStep = 2;
		frameDelay = 100;
		started = false;
		playMode = MODE_ONCE;
	}

	/**
	 * After setText or reset, the first 1000 units only wait. Then, every frameDelay units, the
	 * text moves up scrollStep pixels if its total height exceeds the widget, wrapping back to y
	 * once its bottom reaches y. E.g. 5 lines of a 12-pixel font with gap 1 make 65 pixels; from y
	 * 10 the offset falls to -55, then returns to 10.
	 */
	public final void advance(int delta) {
		if (playMode == MODE_ONCE)
			return;
		frameTicks+=delta;
		if (!started && frameTicks>1000) {
			started = true;
			frameTicks = 0;
		} else if (started && frameTicks >= frameDelay) {
			frameTicks = 0;
			int textHeight;
			if ((textHeight = (getFont().getHeight() + lineGap) * lineCount) > getHeight()) {
				scrollOffset-=scrollStep;
			}
			if (scrollOffset + textHeight <= y)
				scrollOffset = y;
        }
    }

	public final void release() {
		lines = null;
		super.release();
	}

	/**
	 * Restarts the start delay and puts the text back at the widget's top y.
	 */
	public final void reset() {
		frameTicks = 0;
		started = false;
		if ((lineCount <= linesPerPage() || playMode != MODE_FORWARD) && playMode != MODE_REVERSE) {
			scrollOffset = y;
        } else {
			scrollOffset = y;
        }

	}

	public final void setText(String text) {
		started = false;
		super.setText(text);
		firstLine = 0;
		// Fresh arrays of ten slots each; layoutText grows them as needed.
		lineLayout = new int[10][3];
		lines = new String[10];
		lineCount = layoutText(text, 0, 0, 0, 0);
		// A result of 0, or -1 for an unclosed colored run, leaves playMode as it was.
		if (lineCount != 0 && lineCount != -1) {
			// A widget in MODE_REVERSE stays there, including one put there by a colored run in
			// layoutText, and MODE_FORWARD text longer than one page becomes MODE_REVERSE.
			// Everything else becomes MODE_ONCE and so never scrolls.
			if ((lineCount <= linesPerPage() || playMode != MODE_FORWARD) && playMode != MODE_REVERSE) {
				scrollOffset = y;
				playMode = MODE_ONCE;
			} else {
				scrollOffset = y;
				playMode = MODE_REVERSE;
            }

		}
	}

	private int linesPerPage() {
		// Counts whole lines that fit: height 40 with a 12-pixel font and gap 1 gives 40 / 13 = 3.
		return getHeight() / (getFont().getHeight() + lineGap);
	}

	/**
	 * Anchor 20 is Graphics.TOP | Graphics.LEFT. When shadowColor is not -1, each line is first
	 * drawn in that color one pixel left, right, below and above, then in its own color on top.
	 */
	public final void paintText(Graphics graphics) {
		if (playMode == MODE_ONCE) {
			if (text != null && lines != null) {
				for (int i = firstLine; i < lineCount; i++) {
					// Lines are stacked from scrollOffset at a fixed pitch, and drawing stops at
					// the first line whose bottom passes the widget height, so no later line is
					// drawn.
					int lineY = scrollOffset + (i - firstLine) * (getFont().getHeight() + lineGap);
					if ((lineY + getFont().getHeight() + lineGap) - y > getHeight()) {
						return;
					}
					if (lines[i] != null) {
						if (shadowColor != -1) {
							graphics.setColor(shadowColor);
							graphics.drawString(lines[i], super.x - 1, lineY, 20);
							graphics.drawString(lines[i], super.x + 1, lineY, 20);
							graphics.drawString(lines[i], super.x, lineY + 1, 20);
							graphics.drawString(lines[i], super.x, lineY - 1, 20);
						}

						graphics.setColor(textColor);
						graphics.drawString(lines[i], super.x, lineY, 20);
					}
				}
			}
		} else {
			// Each slot is placed at its laid-out x and y, shifted by the widget x and
			// scrollOffset, in the slot's own color.
			graphics.setFont(getFont());
			graphics.setClip(super.x, y, getWidth(), getHeight());

			// The first null entry ends the run of laid-out lines.
			for (int i = 0; i < lines.length && lines[i] != null; i++) {
				if (shadowColor != -1) {
					graphics.setColor(shadowColor);
					graphics.drawString(lines[i], lineLayout[i][1] - 1 + super.x, lineLayout[i][2] + scrollOffset, 20);
					graphics.drawString(lines[i], lineLayout[i][1] + 1 + super.x, lineLayout[i][2] + scrollOffset, 20);
					graphics.drawString(lines[i], lineLayout[i][1] + super.x, lineLayout[i][2] + 1 + scrollOffset, 20);
					graphics.drawString(lines[i], lineLayout[i][1] + super.x, lineLayout[i][2] - 1 + scrollOffset, 20);
				}

				graphics.setColor(lineLayout[i][0]);
				graphics.drawString(lines[i], lineLayout[i][1] + super.x, lineLayout[i][2] + scrollOffset, 20);
			}

			// The clip is reset to the full screen, not to whatever it was before.
			graphics.setClip(0, 0, DataSource.getScreenWidth(), DataSource.getScreenHeight());
		}
	}

	/**
	 * True when text begins with any of the full-width marks in PUNCTUATION.
	 */
	private static boolean startsWithPunctuation(String text) {
		for (int i = 0; i < PUNCTUATION.length; i++) {
			if (text.startsWith(PUNCTUATION[i])) 
				return true;
		}
		return false;
	}

	/**
     * Recursive text layout/word wrapping algorithm for multiline text
     * 
     * @param text input string, plain text with optional control codes:
     *   - a chunk ending in '\' ends the current line
     *   - '%cRRGGBB' starts a run in the given hex color
     *   - '%cb', '%cc', '%cd', '%cg', '%cp', '%cr', '%cw', '%cy' start a run in a preset color
     *   - the next '%c' ends the colored run
     * 
     * @param startIndex index of the line slot to fill
     * @param lineNum line count so far
     * @param xStart starting x offset of first line
     * @param yStart starting y offset of first line
     * @return accumulated line count, or -1 if a colored run is not closed
     */
	private short layoutText(String text, int startIndex, int lineNum, int xStart, int yStart) {
		int remainingWidth;

		// Base case: the text is used up and the row being built counts as one more, so a single
		// fitting chunk returns 1.
		if (text.length() == 0)
			return (short) (lineNum + 1);

		// A leading full-width mark is appended to the previous line so no line starts with one;
		// the first slot has no previous line and keeps it.
		if (startIndex != 0
				&& startsWithPunctuation(text)) {
			lines[startIndex - 1] = new StringBuffer().append(lines[startIndex - 1])
				.append(text.substring(0, 1)).toString();
			text = text.substring(1, text.length());
		}

		// width of the remaining text
		remainingWidth = this.textWidth(text);
		
		// resize arrays when reach current capacity, for dynamic line count
		if (startIndex >= lines.length) {
			String[] tmpLines = new String[lines.length + 10];
			System.arraycopy(lines, 0, tmpLines, 0, lines.length);
			lines = null; lines = tmpLines;

			int[][] tmpLayout = new int[lineLayout.length + 10][3];
			System.arraycopy(lineLayout, 0, tmpLayout, 0, lineLayout.length);
			lineLayout = null;
			lineLayout = tmpLayout;

		}

		// For overflowing text, fitLength gives the prefix length for the width left after xStart,
		// and the chunk's ending picks one of three cases.
		if (remainingWidth > getWidth() - xStart) {
			int i = fitLength(text, (short) (getWidth() - xStart));
			String chunk = text.substring(0, i);

			// a chunk ending in "\" ends the line
			if (chunk.endsWith("\\")) {
				// The backslash is dropped, and layout resumes on the next row at x 0, one font
				// height plus lineGap lower, counting one more line.
				this.lineLayout[startIndex][0] = this.textColor;
				this.lineLayout[startIndex][1] = xStart;
				this.lineLayout[startIndex][2] = yStart;
				this.lines[startIndex] = chunk.substring(0, i - 1);
				lineNum = layoutText(text.substring(i), startIndex + 1, lineNum + 1, 0, yStart + getFont().getHeight() + lineGap);
			}
			// "%c" color control sequence handling
			else if (chunk.endsWith("%c")) {
				this.lineLayout[startIndex][0] = this.textColor;
				this.lineLayout[startIndex][1] = xStart;
				this.lineLayout[startIndex][2] = yStart;
				this.lines[startIndex] = chunk.substring(0, i - 2);
				// The colored run starts where the plain text before %c ends, on the same y.
				int colorX = getFont().stringWidth(this.lines[startIndex]) + xStart;

				// move on to the next line slot, growing the arrays if needed
				startIndex = ensureLine(startIndex);

				// Six characters that parse as hex take priority over a preset letter; too few
				// characters or a non-hex character throw and fall back to the single-letter code.
				try {
					// RRGGBB
					int color = Integer.parseInt(text.substring(i, i + 6), 16);
					this.lineLayout[startIndex][0] = color;
					this.lineLayout[startIndex][1] = colorX;
					this.lineLayout[startIndex][2] = yStart;
					i += 6; // skip the hex digits
				} catch (Exception ex) {
					// one-letter preset colors
					chunk = text.substring(i, i + 1);
					switch (chunk.charAt(0)) {
						case 'r':
							this.lineLayout[startIndex][0] = 16711680;
							break;
						case 'g':
							this.lineLayout[startIndex][0] = 65280;
							break;
						case 'b':
							this.lineLayout[startIndex][0] = 255;
							break;
						case 'c':
							this.lineLayout[startIndex][0] = 65535;
							break;
						case 'w':
							this.lineLayout[startIndex][0] = 15790320;
							break;
						case 'p':
							this.lineLayout[startIndex][0] = 8388863;
							break;
						case 'd':
							this.lineLayout[startIndex][0] = 986895;
							break;
						// An unknown letter leaves the slot's color unchanged, and the letter is
						// still skipped.
						default:
							break;
						case 'y':
							this.lineLayout[startIndex][0] = 16776960;
                    }

					this.lineLayout[startIndex][1] = colorX;
					this.lineLayout[startIndex][2] = yStart;
					++i;
                }

				int end;
				String segment;
				// Without a closing %c the whole layout yields -1; with one, the widget switches
				// to MODE_REVERSE, which paintText draws positionally.
				if ((end = text.indexOf("%c", i)) == -1) {
					return -1;
				} else {
					this.playMode = MODE_REVERSE;
					segment = text.substring(i, end);
					short room;
					if (startIndex == 0) {
						room = getWidth();
                    } else {
						// The room left on the row is the widget width minus the x where the
						// previous slot ends, which equals colorX.
						room = (short) (getWidth() - this.lineLayout[startIndex - 1][1] - getFont().stringWidth(this.lines[startIndex - 1]));
                    }

					if (getFont().stringWidth(segment) > room) {
						// A run too wide is split: each full piece stays in its slot, and the
						// remainder moves to a new slot at x 0 on the next row, keeping the run's
						// color and counting one more line. Later rows get the full width.
						while (getFont().stringWidth(segment) > room) {
							i = fitLength(segment, room);
							this.lines[startIndex] = segment.substring(0, i);
							segment = segment.substring(i);
							room = getWidth();
							int previousLine = startIndex;
							startIndex = ensureLine(startIndex);
							yStart = yStart + getFont().getHeight() + lineGap;
							++lineNum;
							this.lineLayout[startIndex][0] = this.lineLayout[previousLine][0];
							this.lineLayout[startIndex][1] = 0;
							this.lineLayout[startIndex][2] = yStart;
                        }

						this.lines[startIndex] = segment;
						// Text after the closing %c continues on the same row, just right of the
						// run's last piece, so lineNum passes on unchanged.
						lineNum = layoutText(text.substring(end + 2), startIndex + 1, lineNum, getFont().stringWidth(this.lines[startIndex]), yStart);
                    } else {
						this.lines[startIndex] = segment;
						lineNum = layoutText(text.substring(end + 2), startIndex + 1, lineNum, colorX + getFont().stringWidth(this.lines[startIndex]), yStart);
                    }
                }
            } else {
				// Plain overflow: the fitting prefix becomes a line and the rest continues on the
				// next row, counting one more line.
				this.lineLayout[startIndex][0] = this.textColor;
				this.lineLayout[startIndex][1] = xStart;
				this.lineLayout[startIndex][2] = yStart;
				this.lines[startIndex] = chunk.substring(0, i);
				lineNum = layoutText(text.substring(i), startIndex + 1, lineNum + 1, 0, yStart + getFont().getHeight() + lineGap);
            }
        } else if (remainingWidth > 0) {
			// Text that fits the remaining width goes through the same three cases.
			int i = fitLength(text, (short) (getWidth() - xStart));
			String chunk = text.substring(0, i);
			// a chunk ending in "\" ends the line
			if (chunk.endsWith("\\")) {
				this.lineLayout[startIndex][0] = this.textColor;
				this.lineLayout[startIndex][1] = xStart;
				this.lineLayout[startIndex][2] = yStart;
				this.lines[startIndex] = chunk.substring(0, i - 1);
				lineNum = layoutText(text.substring(i), startIndex + 1, lineNum + 1, 0, yStart + getFont().getHeight() + lineGap);
			}
			// "%c" color control sequence handling
			else if (chunk.endsWith("%c")) {
				this.lineLayout[startIndex][0] = this.textColor;
				this.lineLayout[startIndex][1] = xStart;
				this.lineLayout[startIndex][2] = yStart;
				this.lines[startIndex] = chunk.substring(0, i - 2);
				int colorX = getFont().stringWidth(this.lines[startIndex]) + xStart;

				// move on to the next line slot, growing the arrays if needed
				startIndex = ensureLine(startIndex);

				try {
					// RRGGBB
					int color = Integer.parseInt(text.substring(i, i + 6), 16);
					this.lineLayout[startIndex][0] = color;
					this.lineLayout[startIndex][1] = colorX;
					this.lineLayout[startIndex][2] = yStart;
					i += 6; // skip the hex digits
				} catch (Exception ex) {
					// one-letter preset colors
					chunk = text.substring(i, i + 1);
					switch (chunk.charAt(0)) {
						case 'r':
							this.lineLayout[startIndex][0] = 16711731;
							break;
						case 'g':
							this.lineLayout[startIndex][0] = 65280;
							break;
						case 'b':
							this.lineLayout[startIndex][0] = 255;
							break;
						case 'c':
							this.lineLayout[startIndex][0] = 65535;
							break;
						case 'w':
							this.lineLayout[startIndex][0] = 15790320;
							break;
						case 'p':
							this.lineLayout[startIndex][0] = 10027263;
							break;
						case 'd':
							this.lineLayout[startIndex][0] = 986895;
							break;
						default:
							break;
						case 'y':
							this.lineLayout[startIndex][0] = 16776960;
                    }

					this.lineLayout[startIndex][1] = colorX;
					this.lineLayout[startIndex][2] = yStart;
					++i;
                }

				int end;
				String segment;
				if ((end = text.indexOf("%c", i)) == -1) {
					return -1;
				} else {
					this.playMode = MODE_REVERSE;
					segment = text.substring(i, end);
					short room;
					if (startIndex == 0) {
						room = getWidth();
                    } else {
						room = (short) (getWidth() - this.lineLayout[startIndex - 1][1] - getFont().stringWidth(this.lines[startIndex - 1]));
                    }

					if (getFont().stringWidth(segment) > room) {
						while (getFont().stringWidth(segment) > room) {
							i = fitLength(segment, room);
							this.lines[startIndex] = segment.substring(0, i);
							segment = segment.substring(i);
							room = getWidth();
							int previousLine = startIndex;
							startIndex = ensureLine(startIndex);
							yStart = yStart + getFont().getHeight() + lineGap;
							++lineNum;
							this.lineLayout[startIndex][0] = this.lineLayout[previousLine][0];
							this.lineLayout[startIndex][1] = 0;
							this.lineLayout[startIndex][2] = yStart;
                        }

						this.lines[startIndex] = segment;
						lineNum = layoutText(text.substring(end + 2), startIndex + 1, lineNum, getFont().stringWidth(this.lines[startIndex]), yStart);
                    } else {
						this.lines[startIndex] = segment;
						lineNum = layoutText(text.substring(end + 2), startIndex + 1, lineNum, colorX + getFont().stringWidth(this.lines[startIndex]), yStart);
                    }
                }
            } else {
				this.lineLayout[startIndex][0] = this.textColor;
				this.lineLayout[startIndex][1] = xStart;
				this.lineLayout[startIndex][2] = yStart;
				this.lines[startIndex] = chunk.substring(0, i);
				// lineNum is not incremented here, because the empty-text base case counts this
				// row. E.g. text spanning two rows: the overflow step passes 1, the fitting rest
				// passes 1, and the base case returns 2.
				lineNum = layoutText(text.substring(i), startIndex + 1, lineNum, 0, yStart + getFont().getHeight() + lineGap);
            }
        }
        // Text of zero measured width reaches here without storing anything and returns lineNum as
        // it came.
        return (short) lineNum;
    }
	
	/**
	 * Returns i + 1. When that index would be out of range, it first grows lines and lineLayout
	 * together by ten slots, copying the existing entries.
	 */
	private int ensureLine(int i) {
		i++;

		if (i >= lines.length) {
			String[] tmpLines = new String[lines.length + 10];
			System.arraycopy(lines, 0, tmpLines, 0, lines.length);
			lines = null; lines = tmpLines;

			int[][] tmpLayout = new int[lineLayout.length + 10][3];
			System.arraycopy(lineLayout, 0, tmpLayout, 0, lineLayout.length);
			lineLayout = null; lineLayout = tmpLayout;
		}
		return i;
	}

	private static final String[] PUNCTUATION = {
            "，", "。", "？", "！", "：", "；", "’", "”", "、"
    };

	private short lineGap = 1;	// extra padding 
	/**
	 * Per slot: [0] color, [1] x relative to the widget, [2] y relative to scrollOffset.
	 */
	private int[][] lineLayout;	// color, x and y of each line
	private String[] lines;		// wrapped text
	/**
	 * Set to -1 after an unclosed colored run.
	 */
	private short lineCount;	// wrapped text line count
	private short firstLine;	// index of first line in lines array
	/**
	 * Absolute y of the top row; it starts at the widget's y and moves up while scrolling.
	 */
	private int scrollOffset;
	/**
	 * False during the initial wait before scrolling begins.
	 */
	private boolean started;


}
