/*
 * Compiles a CSS-like selector string into matchers and tests objects, plus an optional
 * string-keyed state map, against it. The constructor runs Scanner over the text to produce
 * tokens, and parse folds them into an Expression of comma-separated Patterns, each a
 * space-separated list of Groups, each a list of Matchers that must all hold for one object.
 * Matching tries each Pattern in turn, pairing its groups with the object and, for two groups, the
 * nearest enclosing region. The remaining public methods walk the matchers of each pattern's final
 * group to pull out the classes, ids, types, names, distance bounds, trigger and dwell that the
 * selector asks for.
 */
package com.prinonix.beaconlib;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TBSelector
{
    /**
     * One lexical unit from Scanner; type is ' ' for a space run, ',' for a separator, '[' for a
     * bracketed attribute, '#' or '.' for id or class words, and otherwise the first character of
     * a bare word, which parse treats as a type name.
     */
    class Token
    {
        private char type;
        /**
         * Text with the marker removed: bracket contents without brackets, an id or class word
         * without its '#' or '.', and null for space and comma tokens.
         */
        private String value;

        public Token(char type, String value)
        {
            this.type = type;
            this.value = value;
        }

        public char getType()
        {
            return type;
        }

        public void setType(char type)
        {
            this.type = type;
        }

        public String getValue()
        {
            return value;
        }

        public void setValue(String value)
        {
            this.value = value;
        }
    }

    /**
     * Base test for one selector element; the default matches nothing, and each subclass overrides
     * matches using the token it was built from.
     */
    class Matcher
    {
        protected Token token;

        public Matcher(Token t)
        {
            token = t;
        }

        public boolean matches(TBObject object, Map<String, String> state)
        {
            return false;
        }

        public Token getToken()
        {
            return token;
        }
    }

    /**
     * Callback used to walk matchers; run does nothing here, and the anonymous subclasses in
     * classes, idStrings, typeStrings and getAttributeMatchers add chosen matchers or token values
     * to the list they are handed.
     */
    class MatchFinder <T>
    {
        public void run(List<T> list, Matcher m)
        {
        }
    }

    class IDMatcher extends Matcher
    {
        public IDMatcher(Token t)
        {
            super(t);
        }

        @Override
        public boolean matches(TBObject object, Map<String, String> state)
        {
            // Case-insensitive, so #Door matches an object id "door".
            return object.getObjectId().equalsIgnoreCase(token.getValue());
        }
    }

    class TypeMatcher extends Matcher
    {
        private TBObject.TBObjectType type;
        public TypeMatcher(Token t)
        {
            super(t);
            // The name is looked up once at construction; a name missing from the map leaves type
            // null, which can equal only a null object type.
            type = TBObject.nameToType().get(t.getValue());
        }

        @Override
        public boolean matches(TBObject object, Map<String, String> state)
        {
            return type == object.getObjectType();
        }
    }

    class ClassMatcher extends Matcher
    {
        public ClassMatcher(Token t)
        {
            super(t);
        }

        @Override
        public boolean matches(TBObject object, Map<String, String> state)
        {
            boolean found = false;
            // Tags are split on single spaces and each is compared case-insensitively, so ".hot"
            // matches "hot cold" but not "hotel".
            String[] tags = object.getClassTags().split(" ");
            for (String tag : tags) {
                if (tag.equalsIgnoreCase(token.getValue())) {
                    found = true;
                    break;
                }
            }
            return found;
        }
    }

    class AttributeMatcher extends Matcher
    {
        private String method = "";
        private String keyword = "";
        private String value = "";

        public AttributeMatcher(Token t)
        {
            super(t);
            // The operator starts at the first of these characters and may take one more operator
            // character, e.g. "name^=be" gives keyword "name", method "^=", value "be", and
            // "distance>1" gives ">" and "1".
            String opchars = "=<>!$*^~";
            String exp = t.getValue();
            int i = indexOfAny(exp,0, opchars);
            // With no operator, or an operator as the last character, keyword, method and value
            // all stay empty.
            if (i != -1 && (i+1 < exp.length())) {
                int j = i + 1;
                // At most two operator characters are taken, so "a!==b" splits as method "!=" with
                // value "=b".
                if (opchars.indexOf(exp.charAt(j)) != -1)
                    j++;
                method = exp.substring(i, j);
                keyword = exp.substring(0, i).trim();
                value = exp.substring(j).trim();
            }
        }

        /**
         * Returns the index of the first character from chars at or after offset, or -1.
         */
        private int indexOfAny (String exp, int offset, String chars)
        {
            for (int i = offset; i < exp.length(); i++) {
                char c = exp.charAt(i);
                if (chars.indexOf(c) != -1)
                    return i;
            }
            return -1;
        }

        // Test if [keyword, op, value] matches the target object and state
        @Override
        public boolean matches(TBObject object, Map<String, String> state)
        {
            String val = "";
            // Picks the text to compare: object fields, state entries for the six context
            // keywords, or for any other keyword an action setting, with "" for objects that are
            // not actions.
            switch (keyword) {
                case "name" : val = object.name; break;
                case "id" : val = object.getObjectId(); break;
                case "class" : val = object.getClassTags(); break;
                // Objects that are not regions give the wildcard "*", so territory and district
                // tests pass for them.
                case "territory" : val = (object instanceof TBRegion) ? ((TBRegion) object).getTerritory() : "*"; break;
                case "district" : val = (object instanceof TBRegion) ? ((TBRegion) object).getDistrict() : "*"; break;
                case "trigger" :
                case "time" :
                case "date" :
                case "user" :
                case "dwell" :
                // A keyword absent from state, or a null state, also yields "*", so [time>=06:15]
                // holds when no time is supplied.
                case "distance" : val = (state != null && state.get(keyword) != null) ? state.get(keyword) : "*";
                    break;
                default: val = (object instanceof TBAction) ? ((TBAction)object).getSetting(keyword) : ""; break;
            }

            // A null source value fails every method, even "!=".
            if (val == null)
                return false;

            // The wildcard short-circuits every method, including "!=" and the ordered ones.
            if (val.equals("*"))
                return true;

            boolean matched;
            switch (method) {
                case "=": matched = value.equalsIgnoreCase(val); break;
                case "!=": matched = !value.equalsIgnoreCase(val); break;
                // Prefix and suffix tests require val to be at least as long as value so substring
                // stays in range; for "beacon1", ^=be and $=n1 both hold.
                case "^=": matched = (val.length() >= value.length()) && val.substring(0, value.length()).equalsIgnoreCase(value); break;
                case "$=": matched = (val.length() >= value.length()) && val.substring(val.length() - value.length()).equalsIgnoreCase(value); break;
                case "*=": matched = val.toUpperCase().contains(value.toUpperCase()); break;
                case "~=":
                    // Matches whole words separated by space or punctuation
                    matched = false;
                    // Splits on space, comma, period, colon and semicolon, so [class~=hot] matches
                    // "hot cold" while [class~=ho] does not.
                    String[] words = val.split("[ ,\\.:;]");
                    for (String word: words) {
                        if (value.compareToIgnoreCase(word) == 0) {
                            matched = true;
                            break;
                        }
                    }
                    break;
                default:
                    // Ordered comparisons of numbers, dates or times
                    matched = false;
                    // Unparseable numbers, dates or times make the test fail rather than throw.
                    try {
                        double a, b;
                        // Dates use yyyy-MM-dd and times HH:mm, and both sides are read by the
                        // same formatter, so their epoch millis compare in order; e.g. 06:20 >=
                        // 06:15 holds.
                        if (keyword.equals("time") || keyword.equals("date")) {
                            SimpleDateFormat df;
                            if (keyword.equals("date"))
                                df = new SimpleDateFormat("yyyy-MM-dd");
                            else
                                df = new SimpleDateFormat("HH:mm");
                            a = df.parse(val).getTime();
                            b = df.parse(value).getTime();
                        } else {
                            a = Double.parseDouble(val);
                            b = Double.parseDouble(value);
                        }
                        // Any method other than these four, such as "==" or an empty method,
                        // leaves matched false.
                        switch (method) {
                            case ">" : matched = a > b; break;
                            case "<" : matched = a < b; break;
                            case ">=" : matched = a >= b; break;
                            case "<=" : matched = a <= b; break;
                        }
                    } catch (ParseException | NumberFormatException e) {
                    }
                    break;
            }
            return matched;
        }

        public String getMethod()
        {
            return method;
        }

        public void setMethod(String method)
        {
            this.method = method;
        }

        public String getKeyword() { return keyword; }

        public String getValue()
        {
            return value;
        }

        public void setValue(String value)
        {
            this.value = value;
        }
    }

    // Group is a list of group members, such as ".class#id[attribute]". It matches if
    // all members match with a single object.
    private class Group {
        /**
         * Parse only adds a Group once it holds at least one matcher; an empty group would match
         * anything.
         */
        private List<Matcher> matchers = new ArrayList<>();

        void add(Matcher p) {
            matchers.add(p);
        }
        int size() {
            return matchers.size();
        }

        /**
         * Every matcher must hold for the same object, and the first failure stops the check.
         */
        boolean matches(TBObject object, Map<String, String> state) {
            for (Matcher matcher: matchers) {
                if (!matcher.matches(object, state))
                    return false;
            }
            return true;
        }

        <T> void findMatchers(List<T> types, MatchFinder<T> finder) {
            for (Matcher matcher : matchers) {
                finder.run(types, matcher);
            }
        }
    }

    // Pattern is a list of groups that must match with consecutive targets.
    // The final target is the object itself; with more than one group, the target
    // before it is the nearest region containing the object.
    private class Pattern
    {
        private List<Group> groups = new ArrayList<>();

        void add(Group p) {
            groups.add(p);
        }

        int size() {
            return groups.size();
        }

        /**
         * With one group only the object itself is tested; with more, the walk starts at the
         * object, so a region object is paired with itself.
         */
        boolean matches(TBObject object, Map<String, String> state) {
            List<TBObject> objects = new ArrayList<>();
            if (groups.size() > 1) {
                TBObject region = object;
                // Climbs parents until a region; if none is found the list keeps only the object
                // and the size check below fails.
                while (region != null) {
                    if (region.getObjectType() == TBObject.TBObjectType.TBObjectTypeRegion)
                        break;
                    region = region.getParent();
                }
                if (region != null)
                    objects.add(region);
            }
            objects.add(object);
            // Patterns with three or more groups never match, since at most two targets are
            // collected; for ".apple .hot", objects is [region, beacon], so .apple is tested on
            // the region and .hot on the beacon.
            if (objects.size() != groups.size())
                return false;
            for (int i = 0; i < groups.size(); i++) {
                if (!groups.get(i).matches(objects.get(i), state))
                    return false;
            }
            return true;
        }

        <T> void findMatchers(List<T> types, MatchFinder<T> finder) {
           // Only the final group is reported, so classes() for ".apple .hot" gives just "hot";
           // parse never adds an empty pattern, so a last group always exists.
           groups.get(groups.size()-1).findMatchers(types, finder);
        }
    }

    // The input selector is an expression which consists of a list of patterns separated by commas.
    private class Expression
    {
        private List<Pattern> patterns = new ArrayList<>();

        void add(Pattern p) {
            patterns.add(p);
        }
        int size() {
            return patterns.size();
        }

        /**
         * Patterns are alternatives; an expression parsed from empty or all-space input has none
         * and matches nothing.
         */
        boolean matches(TBObject object, Map<String, String> state) {
            for (Pattern pattern: patterns) {
                if (pattern.matches(object, state))
                    return true;
            }
            return false;
        }

        <T> void findMatchers(List<T> types, MatchFinder<T> finder) {
            for (Pattern pattern: patterns) {
                pattern.findMatchers(types, finder);
            }
        }
    }

    /**
     * Hand-written lexer over the selector text; offset is the index of the next character to
     * read.
     */
    class Scanner
    {
        private String input;
        private int offset;

        public Scanner(String input)
        {
            this.input = input;
            offset = 0;
        }

        public char getc()
        {
            // Returns 0 at end of input without advancing, so callers treat 0 as the end and must
            // not ungetc after it.
            return (offset >= input.length()) ? 0 : input.charAt(offset++);
        }

        public void ungetc()
        {
            offset--;
        }

        public Token next()
        {
            Token token = null;
            int start = offset;
            char c = getc();
            if (c != 0) {
                if (Character.isSpaceChar(c)) {
                    // Collapse a run of spaces into one space token and push back the next character
                    while (Character.isSpaceChar(c)) {
                        c = getc();
                    }
                    // At end of input getc did not advance, so nothing is pushed back.
                    if (c != 0)
                        ungetc();
                    token = new Token(' ', null);
                } else if (c == ',') {
                    // A comma separates alternative selectors
                    token = new Token(',', null);
                } else {
                    // Bracketed attribute, or a type, class or id word
                    char type = c;
                    if (c == '[') {
                        while (c != 0 && c != ']')
                            c = getc();
                        // Drops both brackets: for "[name=r1]" start points at '[' and offset is
                        // past ']', giving "name=r1".
                        token = new Token(type, input.substring(start+1, offset-1));
                    } else {
                        // For '#' and '.' the marker is skipped so the value holds only the word.
                        if (c == '#' || c == '.') {
                            ++start;
                            c = getc();
                        }
                        while (Character.isLetterOrDigit(c) || c == '-' || c == '_') {
                            c = getc();
                        }
                        // A stray character such as '*' that starts no word is taken as its own
                        // token, so scanning always moves on.
                        if (c != 0 && (offset > start + 1 || type == '#' || type == '.'))
                            ungetc();
                        // For "beacon.cold" the loop stops after reading '.', which is pushed
                        // back, giving "beacon"; the '.' then starts the next token.
                        token = new Token(type, input.substring(start, offset));
                    }
                }
            }
            return token;
        }
    }

    /**
     * The selector text as given; the parsed form lives in expression.
     */
    String source;
    Expression expression;
    /**
     * Shared by all instances and filled on the first distanceRange call, mapping proximity names
     * to distances.
     */
    private static Map<String, Double> proximity = null;

    public TBSelector(String selector)
    {
        source = selector;
        expression = parse(selector);
    }

    // Parse pattern like this: type .class1 .class2 #id [attr=value]
    // #objectId, .className, [keyword op value], or a bare object type name
    // Keywords: name id class trigger time date user dwell distance territory district, or an action setting
    // Elements surrounded by spaces are containers.
    // Elements separated by commas are multiple patterns to match
    public Expression parse(String selector)
    {
        Scanner scanner = new Scanner(selector);
        Group group = new Group();
        Pattern pattern = new Pattern();
        Expression expression = new Expression();

        // Space tokens close the current group into the pattern, commas close both group and
        // pattern, and every other token adds a matcher to the current group.
        for (Token token = scanner.next(); token != null; token = scanner.next()) {
            Matcher matcher;
            switch (token.getType()) {
                case ' ':
                    // Leading or repeated spaces find an empty group and add nothing.
                    if (group.size() != 0) {
                        pattern.add(group);
                    }
                    group = new Group();
                    break;
                case ',':
                    if (group.size() != 0) {
                        pattern.add(group);
                        group = new Group();
                    }
                    // A leading comma or consecutive commas produce no empty patterns.
                    if (pattern.size() != 0) {
                        expression.add(pattern);
                        pattern = new Pattern();
                    }
                    break;
                case '.':
                    matcher = new ClassMatcher(token);
                    group.add(matcher);
                    break;
                case '[':
                    matcher = new AttributeMatcher(token);
                    group.add(matcher);
                    break;
                case '#':
                    matcher = new IDMatcher(token);
                    group.add(matcher);
                    break;
                // Bare words, and stray characters such as '*', become type names.
                default:
                    matcher = new TypeMatcher(token);
                    group.add(matcher);
                    break;
            }
        }
        // Flushes the last group and pattern, since the input ends without a separator.
        if (group.size() != 0) {
            pattern.add(group);
        }
        if (pattern.size() != 0) {
            expression.add(pattern);
        }
        return expression;
    }

    // Test if the object and state matches the selector from the constructor
    public boolean matches(TBObject object, Map<String, String> state)
    {
        return expression.matches(object, state);

    }

    public List<String> classes() {
        List<String> classes = new ArrayList<>();
        // Values come from the final group of each pattern, in order, with duplicates kept.
        expression.findMatchers(classes, new MatchFinder<String>() {
            @Override
            public void run(List<String> classes, Matcher m)
            {
               if (m instanceof ClassMatcher)
                   classes.add(m.getToken().getValue());
            }
        });
        return classes;
    }

    public List<String> idStrings() {
        List<String> ids = new ArrayList<>();
        expression.findMatchers(ids, new MatchFinder<String>() {
            @Override
            public void run(List<String> ids, Matcher m)
            {
                if (m instanceof IDMatcher)
                    ids.add(m.getToken().getValue());
            }
        });
        return ids;
    }

    public List<String> typeStrings() {
        List<String> types = new ArrayList<>();
        expression.findMatchers(types, new MatchFinder<String>() {
            @Override
            public void run(List<String> types, Matcher m)
            {
                if (m instanceof TypeMatcher)
                    types.add(m.getToken().getValue());
            }
        });
        return types;
    }

    /**
     * The keyword must equal name exactly, case included, and only final groups are searched.
     */
    public List<AttributeMatcher>  getAttributeMatchers(final String name) {
        List<AttributeMatcher> matchers = new ArrayList<>();
        expression.findMatchers(matchers, new MatchFinder<AttributeMatcher>() {
            @Override
            public void run(List<AttributeMatcher> matchers, Matcher m)
            {
                if (m instanceof AttributeMatcher) {
                    AttributeMatcher amatch = (AttributeMatcher) m;
                    if (amatch.getKeyword().equals(name))
                       matchers.add(amatch);
                }
            }
        });
        return matchers;
    }

    public List<String> nameStrings() {
        List<String> names = new ArrayList<>();
        List<AttributeMatcher> matchers = getAttributeMatchers("name");
        for (AttributeMatcher amatch : matchers) {
            // Only exact-match names are collected; [name^=be] and similar tests are ignored.
            if (amatch.getMethod().equals("="))
                names.add(amatch.getValue());
        }
        return names;
    }

    /**
     * Lower and upper distance bounds as derived by distanceRange.
     */
    public class DistanceRange
    {
        private double min;
        private double max;

        public DistanceRange(double min, double max)
        {
            this.min = min;
            this.max = max;
        }

        public double getMin()
        {
            return min;
        }

        public double getMax()
        {
            return max;
        }
    }

    public DistanceRange distanceRange()
    {
        if (proximity == null) {
            proximity = new HashMap<>();
            proximity.put("immediate", 0.5);
            proximity.put("near", 2.0);
            proximity.put("far", 0.0);
        }
        // A bound not set by the selector stays 0.
        double min = 0;
        double max = 0;

        List<AttributeMatcher> matchers = getAttributeMatchers("distance");
        for (AttributeMatcher amatch : matchers) {
            // Named proximities are tried first, then a number, then 0; e.g.
            // [distance>1][distance<10] gives min 1 and max 10, and [distance<=near] gives max
            // 2.0.
            Double d = proximity.get(amatch.getValue());
            if (d == null) {
                try {
                    d = Double.valueOf(amatch.getValue());
                } catch (NumberFormatException ex) {
                    d = 0.0;
                }
            }
            // Only > and >= set min; every other method, including =, sets max, and later matchers
            // overwrite earlier ones.
            if (amatch.getMethod().equals(">=") || amatch.getMethod().equals(">"))
                min = d;
            else
                max = d;
        }
        return new DistanceRange(min, max);
    }

    public TBObject.TBTrigger trigger()
    {
        List<AttributeMatcher> matchers = getAttributeMatchers("trigger");
        // Without a trigger attribute the result is TBTriggerNew; otherwise the last trigger value
        // decides, compared case-sensitively and regardless of operator, with any unlisted value
        // giving TBTriggerEnter.
        TBObject.TBTrigger t = TBObject.TBTrigger.TBTriggerNew;
        for (AttributeMatcher amatch : matchers) {
            if (amatch.getValue().equals("exit"))
                t = TBObject.TBTrigger.TBTriggerExit;
            else if (amatch.getValue().equals("entergeofence"))
                t = TBObject.TBTrigger.TBTriggerEnterGeofence;
            else if (amatch.getValue().equals("exitgeofence"))
                t = TBObject.TBTrigger.TBTriggerExitGeofence;
            else t = TBObject.TBTrigger.TBTriggerEnter;
        }
        return t;
    }

    public long dwell()
    {
        int t = 0;
        List<AttributeMatcher> matchers = getAttributeMatchers("dwell");
        for (AttributeMatcher amatch : matchers) {
            // The last dwell value wins and must parse as an int, as the exception is not caught
            // here; [dwell=30] returns 30000.
            t = Integer.valueOf(amatch.getValue());
        }
        return t*1000;
    }

    public boolean selector(String selector, TBObject object, Map<String, String> state)
    {
        // Builds a fresh selector from the given text; this instance's expression is not used.
        TBSelector sel = new TBSelector(selector);
        return sel.matches(object, state);
    }
    
    /**
     * Self-check against a region r1 tagged "store apple" and its child beacon1 tagged "hot cold";
     * it logs each selector whose result differs from the expected answer and then returns false.
     */
    public static boolean test()
    {
        boolean pass = true;
        TBRegion region = new TBRegion();
        region.setName("r1");
        region.setClassTags("store apple");
        TBBeacon beacon = new TBBeacon();
        beacon.setName("beacon1");
        beacon.setClassTags("hot cold");
        beacon.setParent(region);

        Map<String, String> state = new HashMap<>();
        state.put("distance", "2");
        state.put("date", "2015-07-16");
        state.put("time", "06:20");

        String[] selectors = new String[] {
            ".apple .hot",
            ".turkey[name=r1] .hot",
            ".apple.store[name=r1] .hot.cold[name=beacon1]",
            "beacon.cold",
            "beacon.orange",
            "beacon.hot[name=beacon1]",
            "beacon.hot.cold[name=beacon1][name^=be][name$=n1][name*=ea]",
            "beacon.hot.cold[name=beacon1][name^=be][name$=n1][name*=xx]",
            "beacon.hot.cold[name=beacon1][date=2015-07-16][time>=06:15][time<=07:00]",
            "beacon.cold[distance>1][distance<10]",
            "beacon.cold[distance>5][distance<10]",
            "[class~=hot]",
            "[class~=ho]",
        };

        // Parallel to selectors: e.g. ".turkey[name=r1] .hot" is false because r1 lacks the turkey
        // tag, and the state distance 2 fails [distance>5].
        boolean[] answers = new boolean[] {
                true, false, true, true, false, true, true, false, true, true, false, true, false
        };

        for (int i = 0; i < selectors.length; i++) {
            TBSelector sel = new TBSelector(selectors[i]);
            boolean t = sel.matches(beacon, state);
            if (t != answers[i]) {
              pass = false;
              Log.i("TBSelector", "Failed on " + selectors[i]);
            }
        }

        return  pass;
    }
}
