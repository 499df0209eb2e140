// Build step: pins every resource of src/main/res to the id that R.java gives it.
// Writes <out>/values/public.xml (each resource that exists) and <out>/values/ids.xml (every R.id).
import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

/**
 * Every resource of src/main/res is pinned to the id that R.java gives it, by writing public.xml
 * and ids.xml under the output directory.
 */
public class PublicXml {
    public static void main(String[] args) throws IOException {
        // Three positional arguments, in this order: the generated R.java, the res directory to
        // scan, and the output directory.
        Path rJava = Paths.get(args[0]), res = Paths.get(args[1]), out = Paths.get(args[2]);
        // Keys use the R field form, where dots in a values name become underscores, so
        // "style/Theme_App" maps back to the real name "Theme.App" that public.xml must use.
        Map<String, String> defined = new HashMap<>(); // "type/normalized name" -> real name
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        Pattern value = Pattern.compile("<(string-array|integer-array|array|string|color|dimen|style|attr|item|declare-styleable|bool|integer)\\b([^>]*?)\\bname=\"([^\"]+)\"([^>]*)>");
        Pattern typeAttr = Pattern.compile("type=\"([^\"]+)\"");
        for (Path f : files) {
            // The qualifier suffix is dropped, so drawable-hdpi and drawable both give type
            // "drawable", and folders such as values-zh are parsed as values.
            String dir = f.getParent().getFileName().toString().split("-")[0];
            String file = f.getFileName().toString();
            if (!dir.equals("values")) {
                // For a file resource the name is everything before the first dot, so
                // ic_loading.9.png gives "drawable/ic_loading"; a copy in another qualifier folder
                // overwrites the same key.
                defined.put(dir + "/" + file.substring(0, file.indexOf('.')), file.substring(0, file.indexOf('.')));
                continue;
            }
            Matcher m = value.matcher(new String(Files.readAllBytes(f), "UTF-8"));
            while (m.find()) {
                String tag = m.group(1), name = m.group(3);
                String type;
                switch (tag) {
                    case "string-array": case "integer-array": case "array": type = "array"; break;
                    // Styleables get no entry, so R.styleable fields never reach public.xml.
                    case "declare-styleable": continue;
                    case "item": {
                        // An item's type attribute may come before or after name, so both captured
                        // attribute runs are searched; an item without a type is skipped.
                        Matcher t = typeAttr.matcher(m.group(2) + m.group(4));
                        if (!t.find()) continue;
                        type = t.group(1);
                        break;
                    }
                    default: type = tag;
                }
                defined.put(type + "/" + name.replace('.', '_'), name);
            }
        }
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        Pattern cls = Pattern.compile("class (\\w+) \\{");
        // Only plain hex int fields match, so int[] fields such as styleable arrays are ignored.
        Pattern field = Pattern.compile("public static final int (\\w+) = (0x[0-9a-fA-F]+);");
        String type = null;
        // R.java is read line by line: a class line sets the current type, and every later int
        // field belongs to it until the next class line.
        for (String line : Files.readAllLines(rJava)) {
            Matcher c = cls.matcher(line);
            if (c.find()) { type = c.group(1); continue; }
            Matcher fm = field.matcher(line);
            if (type == null || !fm.find()) continue;
            String name = fm.group(1), id = fm.group(2);
            String real = defined.get(type + "/" + name);
            // Ids are pinned even when no resource declares them, and each one is also written to
            // ids.xml so that every pinned id is declared.
            if (type.equals("id")) {
                real = name;
                ids.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n");
            }
            // Fields with no matching resource under res are left out of public.xml.
            if (real != null)
                pub.append("  <public type=\"").append(type).append("\" name=\"").append(real)
                   .append("\" id=\"").append(id).append("\"/>\n");
        }
        Path values = out.resolve("values");
        Files.createDirectories(values);
        Files.write(values.resolve("public.xml"), (pub + "</resources>\n").getBytes("UTF-8"));
        Files.write(values.resolve("ids.xml"), (ids + "</resources>\n").getBytes("UTF-8"));
    }
}
