package com.alritia.solareb.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 把帖子正文的 UBB（Discuz 风格）转成给 Html.fromHtml 用的 HTML。
 * <p>
 * 文字中的 &amp; &lt; &gt; 被转义，换行转成 &lt;br/&gt;。每个认识的标签由一个 {@link UBBTagHandler}
 * 处理：parseTag 把标签文字（如 "color=red"）解析成参数，不合格时返回 null；compose 给出开标签
 * (open=true) 和闭标签 (open=false) 的 HTML，code 是开闭标签之间的原文。img、attach 等标签的
 * 内容是数据而不是文字，只交给 compose，不再输出。不认识的标签、没有配对的标签和多余的闭标签
 * 都被去掉，里面的文字保留。
 */
public class UBBDecoder {
	private static final Pattern TAG = Pattern.compile("\\[(/?)([a-zA-Z][a-zA-Z0-9]*|\\*)(=[^\\[\\]]*)?\\s*(/?)\\]");

	private static final Map<String, UBBTagHandler> handlers = new HashMap<String, UBBTagHandler>();
	/** 没有闭标签的标签。 */
	private static final Set<String> singleTags = new HashSet<String>();
	/** 内容只交给 compose、不作为文字输出的标签。 */
	private static final Set<String> dataTags = new HashSet<String>();

	static {
		UBBTagHandler simple = new SimpleTagHandler();
		String[] names = {"b", "i", "u", "s", "strike", "color", "font", "size", "align", "url",
				"email", "img", "quote", "code", "p", "indent", "list", "sup", "sub", "br", "hr", "*",
				"attach", "attachimg", "media", "flash", "audio"};
		for (String name : names) {
			handlers.put(name, simple);
		}
		singleTags.add("br");
		singleTags.add("hr");
		singleTags.add("*");
		dataTags.add("img");
		dataTags.add("attach");
		dataTags.add("attachimg");
		dataTags.add("media");
		dataTags.add("flash");
		dataTags.add("audio");
	}

	public static String decode(String ubb) {
		if (ubb == null) {
			return "";
		}
		List<Token> tokens = tokenize(ubb);
		StringBuilder out = new StringBuilder();
		decode(tokens, 0, tokens.size(), out);
		return out.toString();
	}

	private static void decode(List<Token> tokens, int from, int to, StringBuilder out) {
		int i = from;
		while (i < to) {
			Token t = tokens.get(i);
			if (t.name == null) {
				out.append(escapeText(t.raw));
				i++;
				continue;
			}
			UBBTagHandler handler = handlers.get(t.name);
			if (t.close || handler == null) {
				// 不认识的标签和多余的闭标签去掉
				i++;
				continue;
			}
			String[] params = handler.parseTag(t.body, true);
			if (params == null) {
				i++;
				continue;
			}
			if (singleTags.contains(t.name) || t.selfClose) {
				out.append(handler.compose(t.name, params, "", true));
				i++;
				continue;
			}
			int end = findClose(tokens, i, to);
			if (end < 0) {
				i++;
				continue;
			}
			StringBuilder code = new StringBuilder();
			for (int k = i + 1; k < end; k++) {
				code.append(tokens.get(k).raw);
			}
			out.append(handler.compose(t.name, params, code.toString(), true));
			if (!dataTags.contains(t.name)) {
				decode(tokens, i + 1, end, out);
			}
			out.append(handler.compose(t.name, params, code.toString(), false));
			i = end + 1;
		}
	}

	/** 找与 tokens[open] 配对的闭标签（同名标签可以嵌套），没有则返回 -1。 */
	private static int findClose(List<Token> tokens, int open, int to) {
		String name = tokens.get(open).name;
		int depth = 0;
		for (int k = open + 1; k < to; k++) {
			Token t = tokens.get(k);
			if (!name.equals(t.name) || t.selfClose) {
				continue;
			}
			if (!t.close) {
				depth++;
			} else if (depth == 0) {
				return k;
			} else {
				depth--;
			}
		}
		return -1;
	}

	private static List<Token> tokenize(String s) {
		List<Token> tokens = new ArrayList<Token>();
		Matcher m = TAG.matcher(s);
		int last = 0;
		while (m.find()) {
			if (m.start() > last) {
				tokens.add(new Token(s.substring(last, m.start())));
			}
			Token t = new Token(m.group());
			t.close = m.group(1).length() > 0;
			t.name = m.group(2).toLowerCase();
			t.selfClose = m.group(4).length() > 0;
			t.body = m.group(2) + (m.group(3) == null ? "" : m.group(3));
			tokens.add(t);
			last = m.end();
		}
		if (last < s.length()) {
			tokens.add(new Token(s.substring(last)));
		}
		return tokens;
	}

	private static String escapeText(String text) {
		return escape(text).replace("\r\n", "<br/>").replace("\r", "<br/>").replace("\n", "<br/>");
	}

	private static String escape(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static class Token {
		String raw;
		/** 标签名（小写）；文字为 null。 */
		String name;
		/** 标签名和 "=参数"，不含方括号和 "/"。 */
		String body;
		boolean close;
		boolean selfClose;

		Token(String raw) {
			this.raw = raw;
		}
	}

	/**
	 * 常用 UBB 标签到 Html.fromHtml 支持的 HTML。
	 */
	private static class SimpleTagHandler implements UBBTagHandler {

		/** "color=red" 返回 {"red"}，"b" 返回 {}。 */
		@Override
		public String[] parseTag(String tag, boolean open) {
			int eq = tag.indexOf('=');
			if (eq < 0) {
				return new String[0];
			}
			String param = tag.substring(eq + 1).trim();
			if (param.length() > 1 && (param.startsWith("\"") && param.endsWith("\"")
					|| param.startsWith("'") && param.endsWith("'"))) {
				param = param.substring(1, param.length() - 1);
			}
			return new String[] {param};
		}

		@Override
		public String compose(String tag, String[] params, String code, boolean open) {
			String param = params.length > 0 ? escape(params[0]) : null;
			if ("b".equals(tag)) {
				return open ? "<b>" : "</b>";
			} else if ("i".equals(tag)) {
				return open ? "<i>" : "</i>";
			} else if ("u".equals(tag)) {
				return open ? "<u>" : "</u>";
			} else if ("s".equals(tag) || "strike".equals(tag)) {
				return open ? "<strike>" : "</strike>";
			} else if ("sup".equals(tag)) {
				return open ? "<sup>" : "</sup>";
			} else if ("sub".equals(tag)) {
				return open ? "<sub>" : "</sub>";
			} else if ("color".equals(tag)) {
				if (param == null) {
					return "";
				}
				return open ? "<font color=\"" + param + "\">" : "</font>";
			} else if ("font".equals(tag)) {
				if (param == null) {
					return "";
				}
				return open ? "<font face=\"" + param + "\">" : "</font>";
			} else if ("size".equals(tag)) {
				String t = sizeTag(params.length > 0 ? params[0] : null);
				if (t == null) {
					return "";
				}
				return open ? "<" + t + ">" : "</" + t + ">";
			} else if ("align".equals(tag)) {
				String align = "start";
				if ("center".equalsIgnoreCase(param)) {
					align = "center";
				} else if ("right".equalsIgnoreCase(param)) {
					align = "end";
				}
				return open ? "<div style=\"text-align:" + align + "\">" : "</div>";
			} else if ("p".equals(tag) || "indent".equals(tag)) {
				return open ? "<p>" : "</p>";
			} else if ("quote".equals(tag)) {
				return open ? "<blockquote>" : "</blockquote>";
			} else if ("code".equals(tag)) {
				return open ? "<tt>" : "</tt>";
			} else if ("list".equals(tag)) {
				return open ? "<ul>" : "</ul>";
			} else if ("*".equals(tag)) {
				return "<li>";
			} else if ("br".equals(tag)) {
				return "<br/>";
			} else if ("hr".equals(tag)) {
				return "<br/>";
			} else if ("url".equals(tag)) {
				String href = param != null ? param : escape(code.trim());
				return open ? "<a href=\"" + href + "\">" : "</a>";
			} else if ("email".equals(tag)) {
				String addr = param != null ? param : escape(code.trim());
				return open ? "<a href=\"mailto:" + addr + "\">" : "</a>";
			} else if ("img".equals(tag)) {
				return open ? "<img src=\"" + escape(code.trim()) + "\"/>" : "";
			}
			// attach, attachimg, media, flash, audio：不显示
			return "";
		}

		/** Discuz 字号 1-7 或像素值：小号用 small，大号用 big，中间的不变。 */
		private String sizeTag(String size) {
			if (size == null) {
				return null;
			}
			Matcher m = Pattern.compile("(\\d{1,4})").matcher(size);
			if (!m.find()) {
				return null;
			}
			int n = Integer.parseInt(m.group(1));
			if (size.contains("px") || size.contains("pt")) {
				return n < 12 ? "small" : (n > 18 ? "big" : null);
			}
			return n <= 2 ? "small" : (n >= 5 ? "big" : null);
		}
	}
}
