/*
 * Turns a save-path template into a relative file path for one book. evaluateTemplate first
 * expands :if:…:then:…::: conditionals, then replaces each {field:format|prefix|suffix} item with
 * the book's value. After that it masks disallowed characters, splits the result on slashes into
 * cleaned segments, shrinks them proportionally to a length budget and, when an extension is
 * given, passes them through FileManager before rejoining. Conditions and branches recurse through
 * _evaluateTemplate, so they may themselves contain items or conditionals.
 */
package com.torbeto.cclibrary.LocalData.Books;

import android.text.Spanned;
import android.text.TextUtils;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.Data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TemplateProcessor {

	/**
	 * Matches :if:ID:then:BODY::: lazily. The trailing lookahead requires the ::: to be followed
	 * by a non-colon or the end, so in a run of four colons the last three close the block.
	 */
	static private Pattern ifThenPattern = Pattern.compile(":if:(.*?):then:(.*?):::((?=[^:])|$)");
	/**
	 * The first group is greedy, so BODY is split at its last :else:.
	 */
	static private Pattern thenElsePattern = Pattern.compile("^(.*):else:(.*)$");
	/**
	 * Each match is the literal text before a brace, one {item}, and the literal text up to the
	 * next {.
	 */
	static private Pattern segmentPattern = Pattern.compile("([^\\{]*)\\{([^\\}]*)\\}([^\\{]*)");
	/**
	 * Splits an item into field name, format and an optional |prefix|suffix pair;
	 * series_index:%02d|[|] gives series_index, %02d, [ and ].
	 */
	static private Pattern itemPattern = Pattern.compile("^([^:]*):(.*?)(\\|([^\\|]*)\\|(.*))?$");

	static public String evaluateTemplate(String template, BookBase bb, String ext) {

		template = _evaluateTemplate(template, bb);
		// Any character outside the allowed set, such as a colon or asterisk, becomes an
		// underscore.
		template = template.replaceAll("[^-\\w !$%^&()={}\\[\\]@~'#,\\._/]", "_");

		// Length budget for the joined path: with ext epub, 210 - 4 - 4 = 202 characters.
		int len = 3 * 70 - ext.length() - 4;
		ArrayList<String> list = cleanPathToSegments(template);

		String temp = TextUtils.join("/", list);
		int le = temp.length();
		if (le > len) {
			// shrink every segment proportionally so the whole path fits
			double ratio = (double) len / le;
			// A joined length of 404 against a budget of 202 gives a ratio of 0.5, so an
			// 11-character segment becomes 5; no segment drops below one character.
			for (int i = 0; i < list.size(); i++) {
				String seg = list.get(i);
				int le2 = (int) Math.floor(seg.length() * ratio);
				if (le2 <= 0) {
					le2 = 1;
				}
				seg = seg.substring(0, le2);
				list.set(i, seg);
			}
			// Re-cleaning removes trailing dots or spaces exposed by the cut.
			list = cleanPathToSegments(list);
		}

		if (ext.length() > 0) {
			list = FileManager.checkLpathComponents(CCApplication.getAppContext(), list, ext);
		}

		template = TextUtils.join("/", list);
		template = Data.removeAccentsIfNeeded(template);
		return template;
	}

	static public String cleanPath(String s) {
		return TextUtils.join("/", cleanPathToSegments(s));
	}

	static private ArrayList<String> cleanPathToSegments(String s) {
		String[] comps = s.split("/");
		return cleanPathToSegments(Arrays.asList(comps));
	}

	/**
	 * For each segment this trims it, turns a leading dot into an underscore and drops trailing
	 * dots. It then cuts characters off the end until the default-charset encoding fits in 255
	 * bytes, and omits segments left empty, so "a//.b." becomes [a, _b].
	 */
	static private ArrayList<String> cleanPathToSegments(List<String> list) {
		ArrayList<String> newlist = new ArrayList<String>();
		for (String seg : list) {
			seg = seg.trim();
			seg = seg.replaceAll("^\\.", "_");
			seg = seg.replaceAll("\\.*$", "");
			while (seg.getBytes().length > 255) {
				seg = seg.substring(0, seg.length() - 1);
			}
			if (seg.length() > 0) {
				newlist.add(seg);
			}
		}
		return newlist;
	}

	static private String _evaluateTemplate(String template, BookBase bb) {
		String ret = processIfThen(template, bb);
		ret = processTemplate(ret, bb);
		return ret;
	}

	/**
	 * With no match the template is returned unchanged; otherwise appendTail adds the text after
	 * the last block. A non-empty evaluated ID selects the then branch with :tv: replaced by the
	 * ID. An empty ID selects the else branch, or nothing if there is none.
	 */
	static private String processIfThen(String template, BookBase bb) {
		StringBuffer buffer = new StringBuffer();
		boolean gotone = false;
		Matcher m = ifThenPattern.matcher(template);

		while (m.find()) {
			gotone = true;
			String id = m.group(1);
			String thenelse = m.group(2);
			String thenbit = thenelse;
			String elsebit = null;
			Matcher m2 = thenElsePattern.matcher(thenbit);
			if (m2.find()) {
				thenbit = m2.group(1);
				elsebit = m2.group(2);
			}
			id = _evaluateTemplate(id, bb);
			// quoteReplacement keeps $ and backslashes in book values from being read as group
			// references.
			m.appendReplacement(buffer, Matcher.quoteReplacement(id.length() > 0 ?
					_evaluateTemplate(thenbit.replace(":tv:", id), bb) : (elsebit != null ?
							_evaluateTemplate(elsebit.replace(":tv:", id), bb) : "")));
		}
		if (gotone) {
			m.appendTail(buffer);
			template = buffer.toString();
		}

		return template;
	}

	/**
	 * Text with no {item} keeps its content apart from space handling. On the first match the
	 * buffer is restarted, so the result is rebuilt only from matched pieces.
	 */
	static private String processTemplate(String t, BookBase bb) {

		StringBuffer ret = new StringBuffer(t);
		boolean first = true;
		Matcher m = segmentPattern.matcher(t);
		while (m.find()) {
			if (first) {
				first = false;
				ret = new StringBuffer();
			}
			ret.append(m.group(1));
			String item = processItem(m.group(2), bb);
			ret.append(item);
			ret.append(m.group(3));
		}

		// Runs of spaces collapse to one, and the ends are trimmed.
		ret = new StringBuffer(ret.toString().replaceAll("  *", " ").trim());
		return ret.toString().replace("^/+", "").replace("/+$", "");
	}

	/**
	 * The part of the format before / applies to whole numbers and the part after it to fractional
	 * ones: with %02d/%.1f, 3.0 gives 03 and 3.5 gives 3.5. Without a second part, a fractional
	 * index uses Double.toString; a null format prints a whole number plainly.
	 */
	static private String formatSeriesIndex(Double si, String format) {
		String[] comps;
		if (format == null) {
			comps = new String[1];
		} else {
			comps = format.split("/");
		}

		// More than one slash yields the localized invalid-format message.
		if (comps.length > 2) {
			return Data.formatString(CCApplication.getAppContext().getString(R.string.invalidTempateFormat), format);
		}
		if (si.intValue() == si.doubleValue()) {
			return comps[0] == null ? Integer.toString(si.intValue()) : formatString(comps[0], si.intValue());
		} else {
			return comps.length == 2 ? formatString(comps[1], si) : Double.toString(si);
		}
	}

	static private String processItem(String item, BookBase bb) {
		String istart = "";
		String iend = "";
		String ret;
		String idtype = null;
		// Items without a colon are bare field names with no format or affixes.
		if (item.contains(":")) {
			Matcher m = itemPattern.matcher(item);
			if (!m.find()) {
				return CCApplication.getAppContext().getString(R.string.invalidTemplate);
			}
			item = m.group(1);
			idtype = m.group(2);
			if (idtype != null) {
				// An empty format, as in title:, counts as no format.
				if (idtype.length() == 0) {
					idtype = null;
				}
			}
			if (m.group(3) != null) {
				istart = m.group(4);
				iend = m.group(5);
			}
		}

		if ("title".equals(item)) {
			ret = formatString(idtype, bb.getTitle());
		} else if ("title_sort".equals(item)) {
			ret = formatString(idtype, bb.getTitleSort());
		} else if ("authors".equals(item)) {
			ret = formatString(idtype, bb.getAuthorsConcatenated());
		} else if ("first_author".equals(item)) {
			ret = formatString(idtype, bb.getAuthorsAsArray()[0]);
		} else if ("author_sort".equals(item)) {
			ret = formatString(idtype, bb.getAuthorSort());
		} else if ("first_author_sort".equals(item)) {
			// Uses the text before the first & of author_sort, trimmed.
			String as = bb.getAuthorSort().split("&")[0].trim();
			ret = formatString(idtype, as);
		} else if ("series".equals(item)) {
			ret = formatString(idtype, bb.getSeries());
		} else if ("id".equals(item)) {
			ret = formatString(idtype, bb.getApplicationID());
		} else if ("uuid".equals(item)) {
			ret = formatString(idtype, bb.getUuid());
		} else if ("series_index".equals(item)) {
			// series_index is empty for a book that has no series.
			if (bb.getSeries().length() != 0) {
				ret = formatSeriesIndex(bb.getSeriesIndex(), idtype);
			} else {
				ret = "";
			}
		} else if (item.startsWith("#")) {
			boolean isix = false;
			// Strips the 6-character _index suffix, so #myseries_index reads the index of custom
			// column #myseries.
			if (item.endsWith("_index")) {
				item = item.substring(0, item.length() - 6);
				isix = true;
			}
			if (bb.getCustomMetadata().has(item)) {
				if (bb.isCustomSeries(item)) {
					if (isix) {
						ret = formatSeriesIndex(bb.getCustomSeriesIndex(item), idtype);
					} else {
						ret = formatString(idtype, bb.getCustomSeries(item));
					}
				} else {
					Spanned val = bb.formatCustomColumn(CCApplication.getAppContext(), item);
					if (val != null) {
						ret = formatString(idtype, val.toString());
					} else {
						ret = "";
					}
				}
			} else {
				ret = CCApplication.getAppContext().getString(R.string.invalidTemplateCustomColumn);
			}
		} else {
			ret = CCApplication.getAppContext().getString(R.string.invalidTemplateColumn);
		}
		// A slash inside a value would become an extra path level after the later split, so it
		// turns into an underscore unless the format is allowslashes; backslashes are always
		// replaced.
		if (!"allowslashes".equals(idtype)) {
			ret = ret.replace('/', '_');
		}
		ret = ret.replace('\\', '_');
		// The prefix and suffix appear only around a non-empty value.
		if (ret.length() > 0) {
			return istart + ret + iend;
		} else {
			return "";
		}
	}

	/**
	 * Tries the format on the raw value, then on the value parsed as a long, then as a double, so
	 * %03d with the text 7 gives 007. If all three fail, it returns the invalid-format message
	 * with the first error's text. A null or allowslashes format returns the value unchanged.
	 */
	static private String formatString(String fmt, Object p1) {
		if (fmt == null) {
			return (String) p1;
		}
		if (fmt.equals("allowslashes")) {
			return (String) p1;
		}
		try {
			return String.format(Locale.US, fmt, p1);
		} catch (Throwable e) {
			String msg2 = e.getMessage();
			try {
				long lp1 = Long.parseLong((String) p1);
				return String.format(Locale.US, fmt, lp1);
			} catch (Throwable e1) {
				try {
					double dp1 = Double.parseDouble((String) p1);
					return String.format(Locale.US, fmt, dp1);
				} catch (Throwable e2) {
					return Data.formatString(CCApplication.getAppContext().getString(R.string.invalidTempateFormat), msg2);
				}
			}
		}
	}
}
