// Stand-in for Minecraft's MutableText (Yarn net.minecraft.text.MutableText): literal or translatable text
// with siblings and formatting; translation is resolved through class_2477 when the text is read.
package net.minecraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class class_5250 implements class_2561 {
    private static final Pattern ARG_FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    private final String literal;
    private final String key;
    private final Object[] args;
    private final String fallback;
    private final List<class_2561> siblings = new ArrayList<>();
    private final List<class_124> formatting = new ArrayList<>();

    private class_5250(String literal, String key, Object[] args, String fallback) {
        this.literal = literal;
        this.key = key;
        this.args = args;
        this.fallback = fallback;
    }

    static class_5250 literal(String string) {
        return new class_5250(string, null, new Object[0], null);
    }

    static class_5250 translatable(String key, Object[] args, String fallback) {
        return new class_5250(null, key, args == null ? new Object[0] : args, fallback);
    }

    /** The translation key, or null for literal text. */
    public String translationKey() {
        return key;
    }

    /** The translation arguments (empty for literal text). */
    public Object[] translationArgs() {
        return args.clone();
    }

    public List<class_124> formattings() {
        return List.copyOf(formatting);
    }

    /**
     * Formattings are kept as a list in call order, so equals tells apart texts that Minecraft
     * treats as equal, such as bold added twice, because Minecraft merges formattings into a
     * single style.
     */
    public class_5250 method_27692(class_124 value) {
        formatting.add(value);
        return this;
    }

    public class_5250 method_27695(class_124... values) {
        formatting.addAll(Arrays.asList(values));
        return this;
    }

    public class_5250 method_10852(class_2561 text) {
        siblings.add(text);
        return this;
    }

    public class_5250 method_27693(String text) {
        return method_10852(class_2561.method_43470(text));
    }

    @Override
    public List<class_2561> method_10855() {
        return siblings;
    }

    @Override
    public class_5250 method_27661() {
        class_5250 copy = new class_5250(literal, key, args.clone(), fallback);
        copy.siblings.addAll(siblings);
        copy.formatting.addAll(formatting);
        return copy;
    }

    private String ownText() {
        if (key == null) {
            return literal;
        }
        String template = class_2477.method_10517().method_48307(key, fallback != null ? fallback : key);
        StringBuilder out = new StringBuilder();
        Matcher matcher = ARG_FORMAT.matcher(template);
        int next = 0;
        int end = 0;
        // %d is filled like %s, a missing argument inserts nothing and other specifiers are copied
        // as written; Minecraft accepts only %s and %%, and on any other specifier or a bad index
        // it shows the whole template unfilled.
        while (matcher.find()) {
            out.append(template, end, matcher.start());
            end = matcher.end();
            String kind = matcher.group(2);
            if ("%".equals(kind)) {
                out.append('%');
            } else if ("s".equals(kind) || "d".equals(kind)) {
                int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
                out.append(index >= 0 && index < args.length ? argText(args[index]) : "");
            } else {
                out.append(matcher.group());
            }
        }
        out.append(template.substring(end));
        return out.toString();
    }

    private static String argText(Object arg) {
        if (arg instanceof class_2561 text) {
            return text.getString();
        }
        return String.valueOf(arg);
    }

    @Override
    public String getString() {
        StringBuilder builder = new StringBuilder(ownText());
        for (class_2561 sibling : siblings) {
            builder.append(sibling.getString());
        }
        return builder.toString();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof class_5250 other && java.util.Objects.equals(other.literal, literal)
                && java.util.Objects.equals(other.key, key) && Arrays.equals(other.args, args)
                && other.siblings.equals(siblings) && other.formatting.equals(formatting);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(literal, key, Arrays.hashCode(args), siblings, formatting);
    }

    @Override
    public String toString() {
        return getString();
    }
}
