/*
 * Splits a text into pages of wrapped lines and draws one page on a Canvas. The text is held as
 * bytes and paged by byte offsets: startOffset is the first byte of the page shown, and endOffset
 * is one past the last byte consumed. wrapPage reads source lines forward from endOffset and wraps
 * each with Paint.breakText until linesPerPage rows are filled. rewindPage walks backward from
 * startOffset to find where the previous page begins, and previousPage then wraps forward from
 * there. drawPage writes startOffset into Navigator.wordIndex and saves it through BookStore.
 */
package com.evdario.module;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.evdario.ads.BookStore;
import com.evdario.ads.Navigator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.Vector;

public class TextPageRenderer {

	/**
	 * Set by previousPage when already at offset 0, and by setText when the saved position is 0.
	 */
	private boolean reachedStart;

	/**
	 * Set by nextPage when no bytes remain after the current page.
	 */
	private boolean reachedEnd;

	private Paint paint;

	private byte[] textBytes = null;

	private int textLength = 0;

	private int width;

	private int height;

	private int startOffset = 0;

	private int endOffset = 0;

	/**
	 * Chooses how the line readers find newlines: two-byte units for UTF-16LE or UTF-16BE,
	 * otherwise a single 0x0a byte; it is also the decoding charset.
	 */
	private String charset = "UTF-8";

	private Bitmap background = null;

	private Vector<String> lines = new Vector<String>();

	private int textSize = 18;

	private int textColor = 0xFF000000;

	private int backgroundColor = 0xFFFF9E85;

	private int paddingX = 15;

	private int paddingY = 20;

	private float textWidth;

	private float availableHeight;

	/**
	 * Rows per page, floored: a height of 800 with paddingY 20 leaves 760, and 760 / 18 gives 42.
	 */
	private int linesPerPage;

	public TextPageRenderer(int width, int height) {
		this.width = width;
		this.height = height;

		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextAlign(Paint.Align.LEFT);
		// At this point availableHeight is still 0, so the linesPerPage that setFontSize computes
		// is 0; the line after availableHeight is set recomputes it with the new text size.
		setFontSize(Navigator.textSize);
		paint.setTextSize(textSize);
		paint.setColor(textColor);

		this.textWidth = width - paddingX * 2;
		this.availableHeight = height - paddingY * 2;
		this.linesPerPage = (int) (availableHeight / textSize);
	}

	public void setText(String text) throws IOException {
		this.textBytes = text.getBytes();
		this.textLength = this.textBytes.length;
		// Both offsets start at the saved position, so the first page begins where reading last
		// stopped.
		this.startOffset = Navigator.wordIndex;
		this.endOffset = Navigator.wordIndex;
		this.reachedStart = Navigator.wordIndex == 0;
		this.reachedEnd = false;
		this.lines.clear();
		this.startOffset = this.endOffset;
		// Fills the first page and advances endOffset past it.
		this.lines = wrapPage();
	}

	/**
	 * 读取上一行的<br>
	 * 解决java读取文件时，unicode、utf-16等编码读取不正确的问题
	 * 
	 * @param end
	 *            截至位置
	 * @return 上一行的字节
	 */
	protected byte[] readLineBefore(int end) {
		byte b0, b1;
		int start;
		if (charset.equals("UTF-16LE")) {
			// Walks back to the previous newline. The newline right before end (at e) is
			// skipped, so it ends the returned line rather than splitting it. UTF-16 steps 2 bytes
			// per unit.
			int e = end - 2;
			for (start = e; start > 0; start--) {
				b0 = textBytes[start];
				b1 = textBytes[start + 1];
				if (b0 == 0x0a && b1 == 0x00 && start != e) {
					start += 2;
					break;
				}
			}
		} else if (charset.equals("UTF-16BE")) {
			int e = end - 2;
			for (start = e; start > 0; start--) {
				b0 = textBytes[start];
				b1 = textBytes[start + 1];
				if (b0 == 0x00 && b1 == 0x0a && start != e) {
					start += 2;
					break;
				}
			}
		} else {
			// With bytes "ab\ncd\n" and end 6, e is 5, the newline closing the line; the scan back
			// finds the newline at 2, start becomes 3, and the result is "cd\n".
			int e = end - 1;
			for (start = e; start > 0; start--) {
				if (textBytes[start] == 0x0a && start != e) {
					start++;
					break;
				}
			}
		}
		// When end is 0, e is -1 and the loop never runs, leaving start at -1. The loop also stops
		// at index 0 without testing it, so a line with no earlier newline runs from the start of
		// the text.
		if (start < 0) {
			start = 0;
		}
		int len = end - start;
		byte[] bs = new byte[len];
		for (int i = 0; i < bs.length; i++) {
			bs[i] = textBytes[start + i];
		}
		return bs;
	}

	/**
	 * Returns the bytes from begin through the next newline, including it, or up to the end of the
	 * text; with "ab\ncd" and begin 0 the result is "ab\n". The UTF-16 loops stop before
	 * textLength-1, so a trailing odd byte is not read.
	 */
	protected byte[] readLineAfter(int begin) {
		byte b0, b1;
		int end = begin;
		if (charset.equals("UTF-16LE")) {
			int i = begin;
			while (i < textLength - 1) {
				b0 = textBytes[i++];
				b1 = textBytes[i++];
				if (b0 == 0x0a && b1 == 0x00) {
					break;
				}
			}
			end = i;
		} else if (charset.equals("UTF-16BE")) {
			int i = begin;
			while (i < textLength - 1) {
				b0 = textBytes[i++];
				b1 = textBytes[i++];
				if (b0 == 0x00 && b1 == 0x0a) {
					break;
				}
			}
			end = i;
		} else {
			int i = begin;
			while (i < textLength) {
				b0 = textBytes[i++];
				if (b0 == 0x0a) {
					break;
				}
			}
			end = i;
		}
		int len = end - begin;
		byte[] bs = new byte[len];
		for (int i = 0; i < bs.length; i++) {
			bs[i] = textBytes[begin + i];
		}
		return bs;
	}

	protected Vector<String> wrapPage() {
		String strLine = "";
		Vector<String> lines = new Vector<String>();
		// Consumes whole source lines from endOffset until the page holds linesPerPage rows or the
		// text runs out.
		while (lines.size() < this.linesPerPage && (endOffset < this.textLength)) {
			byte[] bs = readLineAfter(endOffset);
			endOffset += bs.length;
			try {
				strLine = new String(bs, this.charset);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// The stripped terminator is kept so that any unplaced remainder can be handed back
			// together with it.
			String lineSep = "";
			if (strLine.indexOf("\r\n") != -1) {
				lineSep = "\r\n";
				strLine = strLine.replaceAll("\r\n", "");
			} else if (strLine.indexOf("\n") != -1) {
				lineSep = "\n";
				strLine = strLine.replaceAll("\n", "");
			}
			// A blank source line still takes one row, keeping the gap between paragraphs.
			if (strLine.length() == 0) {
				lines.add(strLine);
			}
			while (strLine.length() > 0) {
				int nSize = this.paint.breakText(strLine, true, textWidth, null);
				lines.add(strLine.substring(0, nSize));
				strLine = strLine.substring(nSize);
				// The page filled partway through this source line; the rest is handled below.
				if (lines.size() >= this.linesPerPage) {
					break;
				}
			}
			// Moves endOffset back by the encoded length of the remainder and its terminator, so
			// the next page starts there. For example, with "abcdef\n" (7 bytes) and only "abcd"
			// placed, "ef\n" is 3 bytes and endOffset goes from 7 to 4.
			if (strLine.length() != 0) {
				try {
					endOffset -= (strLine + lineSep).getBytes(this.charset).length;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		return lines;
	}

	protected void rewindPage() {
		if (startOffset < 0) {
			startOffset = 0;
		}
		String strLine = "";
		Vector<String> lines = new Vector<String>();

		// Each earlier source line is wrapped in full and prepended, so more than linesPerPage
		// rows may build up before the loop stops.
		while (lines.size() < this.linesPerPage && startOffset > 0) {
			Vector<String> lineRows = new Vector<String>();
			byte[] bs = readLineBefore(startOffset);
			startOffset -= bs.length;
			try {
				strLine = new String(bs, this.charset);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			strLine = strLine.replaceAll("\r\n", "");
			strLine = strLine.replaceAll("\n", "");

			if (strLine.length() == 0) {
				lineRows.add(strLine);
			}
			while (strLine.length() > 0) {
				int nSize = this.paint.breakText(strLine, true, textWidth, null);
				lineRows.add(strLine.substring(0, nSize));
				strLine = strLine.substring(nSize);
			}
			lines.addAll(0, lineRows);
		}
		// Drops surplus rows from the top and advances startOffset by each dropped row's byte
		// length. With linesPerPage 3 and 5 rows collected, the first 2 go.
		while (lines.size() > this.linesPerPage) {
			try {
				startOffset += lines.get(0).getBytes(this.charset).length;
				lines.remove(0);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// Setting endOffset to the new start lets the wrapPage that previousPage calls next refill
		// the page forward from there.
		this.endOffset = this.startOffset;
	}

	public void previousPage() throws IOException {
		// At the beginning, the current lines are kept and only the flag changes.
		if (startOffset <= 0) {
			this.startOffset = 0;
			this.reachedStart = true;
			return;
		} else {
			this.reachedStart = false;
			this.lines.clear();
			rewindPage();
			this.lines = wrapPage();
		}
	}

	public void nextPage() throws IOException {

		// Nothing is left after this page, so the lines stay as they are and only reachedEnd is
		// set.
		if (endOffset >= this.textLength) {
			this.reachedEnd = true;
			return;
		} else {
			this.reachedEnd = false;
			this.lines.clear();
			// The new page starts where the previous one ended.
			this.startOffset = this.endOffset;
			this.lines = wrapPage();
		}
	}

	public void drawPage(Canvas canvas) {

		// Wraps on demand when the page is empty, such as after setFontSize has changed
		// linesPerPage.
		if (this.lines.size() == 0) {
			this.lines = wrapPage();
		}
		if (this.lines.size() > 0) {
			if (this.background == null) {
				canvas.drawColor(backgroundColor);
			} else {
				Rect src = new Rect();
				Rect dst = new Rect();
				src.left = 0;
				src.top = 0;
				src.right = background.getWidth();
				src.bottom = background.getHeight();
				dst.left = 0;
				dst.top = 0;
				dst.right = width;
				dst.bottom = height;
				canvas.drawBitmap(background, src, dst, null);
			}
			// Each baseline is textSize below the one before, so the first row sits at paddingY +
			// textSize.
			int y = paddingY;
			for (String strLine : this.lines) {
				y += textSize;
				canvas.drawText(strLine, paddingX, y, this.paint);
			}
		}

		Paint paintSub = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintSub.setTextAlign(Paint.Align.LEFT);
		paintSub.setTextSize(12);
		paintSub.setColor(Color.BLUE);
		// Progress is measured from the page start: startOffset 5000 in 20000 bytes gives 0.25,
		// shown as "25.0%".
		float progress = (float) (startOffset * 1.0 / textLength);
		DecimalFormat df = new DecimalFormat("#0.0");
		String percent = df.format(progress * 100) + "%";
		// Reserving the width of "999.9%" gives the percentage a fixed left edge, so it does not
		// shift as its digit count changes.
		int percentWidth = (int) (paintSub.measureText("999.9%")) + 1;
		canvas.drawText(percent, width - percentWidth, height - 8, paintSub);
		// Uses getU1 when it is not blank and getU2 otherwise, taking the chapter at the absolute
		// value of Navigator.chapterIndex.
		String chapterTitle = Navigator.chapters.get(Math.abs(Navigator.chapterIndex)).getU1().trim().length() > 0 ? 
				Navigator.chapters.get(Math.abs(Navigator.chapterIndex)).getU1() : Navigator.chapters.get(Math.abs(Navigator.chapterIndex)).getU2();
		chapterTitle = chapterTitle.trim();
		// Titles longer than 18 characters are cut to 18 and followed by "...".
		if(chapterTitle.length() > 18){
			chapterTitle = chapterTitle.substring(0, 18) + "...";
		}
		canvas.drawText(chapterTitle, this.paddingX, height - 8, paintSub);
		// Every draw stores the page start as the reading position for this book and chapter.
		Navigator.wordIndex = this.startOffset;
		BookStore.saveReadingPosition(Navigator.currentBookId, Navigator.chapterIndex, Navigator.wordIndex);
	}

	public void setBackground(Bitmap bmp) {
		this.background = bmp;
	}

	public boolean isAtStart() {
		return reachedStart;
	}

	public boolean isAtEnd() {
		return reachedEnd;
	}

	/**
	 * Only changes the paint and linesPerPage; the lines already wrapped keep their old layout
	 * until wrapPage runs again.
	 */
	public void setFontSize(int fontSize) {
		this.textSize = fontSize;
		paint.setTextSize(textSize);
		this.linesPerPage = (int) (availableHeight / textSize);
	}
}
