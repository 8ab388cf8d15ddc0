/*
 * Recognizes tapback message bodies and attaches them as emoji reactions to the messages they
 * point at, and builds outgoing tapback bodies. strict() reads the fixed English forms; parseAll()
 * falls back to classify(), which reads a short multilingual tagline around a quoted or media
 * target. fold() walks a conversation in order, pairs each tapback with the nearest earlier
 * message it quotes, keeps one reaction per sender per target and removes the folded rows. text()
 * writes bodies in the strict form, so strict() can read them back. All lookup tables are static
 * and filled once in static blocks.
 */
package me.quavorix.voipmessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Tapback messages ("Loved “…”", "Reacted 🎉 to “…”", "Removed a heart from “…”", or looser
 * taglines in several languages) parsed into emoji reactions and folded onto the messages
 * they target.
 */
abstract class Reactions {
    /**
     * The same six emoji that VERBS maps to, listed in the order of VERB's alternation.
     */
    static final String[] DEFAULT_QUICK = {"❤️", "👍", "👎", "😂", "‼️", "❓"};

    /**
     * Keys are lowercase because strict() lowercases VERB's group 1 before the lookup, so every
     * key must match one alternative of VERB.
     */
    private static final HashMap<String, String> VERBS = new HashMap<>();
    /**
     * Lowercase removal nouns, looked up after lowercasing REMOVE's group 1; both exclamation
     * forms map to ‼️, and text() writes the shorter one.
     */
    private static final HashMap<String, String> REMOVED = new HashMap<>();

    static {
        VERBS.put("loved", "❤️");
        VERBS.put("liked", "👍");
        VERBS.put("disliked", "👎");
        VERBS.put("laughed at", "😂");
        VERBS.put("emphasized", "‼️");
        VERBS.put("questioned", "❓");
        REMOVED.put("a heart", "❤️");
        REMOVED.put("a like", "👍");
        REMOVED.put("a dislike", "👎");
        REMOVED.put("a laugh", "😂");
        REMOVED.put("an exclamation", "‼️");
        REMOVED.put("an exclamation mark", "‼️");
        REMOVED.put("a question mark", "❓");
    }

    /**
     * Group 2 takes a quoted target greedily across newlines, so inner quote marks stay part of
     * it. Group 3 takes an unquoted rest, which target() accepts only as a media phrase. For
     * example, "Loved “hi”" gives group 1 "Loved" and group 2 "hi".
     */
    private static final Pattern VERB = Pattern.compile(
            "^(Loved|Liked|Disliked|Laughed at|Emphasized|Questioned) (?:[“\"”]([\\s\\S]*)[”\"“]|(.+))$");
    /**
     * Group 1 is lazy, so the emoji ends at the first " to "; strict() also caps it at 8 code
     * points.
     */
    private static final Pattern REACTED = Pattern.compile(
            "^Reacted (.+?) to (?:[“\"”]([\\s\\S]*)[”\"“]|(.+))$");
    /**
     * Group 1 keeps the article, e.g. "a heart", because the REMOVED keys include it.
     */
    private static final Pattern REMOVE = Pattern.compile(
            "^Removed (an? .+?) from (?:[“\"”]([\\s\\S]*)[”\"“]|(.+))$");
    /**
     * Matched against the whole trimmed group 3, so "an image" passes and "an image of a cat" does
     * not.
     */
    private static final Pattern MEDIA = Pattern.compile(
            "^(?:an? )?(?:image|photo|picture|movie|video|attachment|audio message|gif|sticker)$",
            Pattern.CASE_INSENSITIVE);

    /** Multilingual tapback tagline keywords, tried in order; LOOSE_EMOJI holds the emoji
     *  for each. Negated likes come first so they are not taken for likes. */
    private static final String[] LOOSE_EMOJI = {"👎", "❤️", "😂", "‼️", "❓", "👍"};
    /**
     * Indexes line up with LOOSE_EMOJI, so both arrays must keep the same length and order.
     * classify() stops at the first pattern that finds a match, so earlier entries win over later
     * ones.
     */
    private static final Pattern[] LOOSE = {
            compileWordPattern("no les? gust|não (?:curt|gost)|n['’]a pas (?:aimé|apprécié)|n['’]aime pas|nicht gemocht|mag\\b.{0,30}\\bnicht|gefällt\\b.{0,30}\\bnicht|nicht gefallen|non (?:gli |le )?piac|non mi piace|niet leuk|dislike|daumen runter|pulgar abajo"),
            compileWordPattern("encant|amou|adorou|ama(?!\\p{L})|adora|adoré|adore|geliebt|liebt|herz|ha amato|amato|adorato|ama |coraz[oó]n|cora[cç][aã]o|c[oœ]ur|cuore|hart|houdt van|heart|love"),
            compileWordPattern("ri[oó] de|r[ií]e de|se ri[oó]|se r[ií]e|gracia|riu|ri de|gra[cç]a|a ri|rit de|rire|dr[oô]le|gelacht|lacht|ha riso|riso|ride di|risata|risa|lach|laugh"),
            compileWordPattern("emphasi|enfatiz|destac|resalt|real[cç]|soulign|mis en [ée]vidence|met en [ée]vidence|insist|hervorgehoben|hebt\\b.{0,30}\\bhervor|betont|evidenzi|sottoline|exclama|esclama|ausrufe|benadrukt|nadruk"),
            compileWordPattern("question|cuestion|dud|d[uú]vida|doute|interrog|infrage|in frage|hinterfrag|fragezeichen|dubbio|domanda|vraagteken|twijfel"),
            compileWordPattern("gust|curt|gost|aim[eé]|aime|gemocht|mag(?!\\p{L})|gef[aä]ll|piac|like|leuk|daumen")
    };
    /**
     * Only sets the removal flag in classify(); it may appear anywhere in the tagline.
     */
    private static final Pattern REMOVE_WORDS = compileWordPattern(
            "removed|quit[oó]|elimin[oó]|retir[oó]|borr[oó]|removeu|retirou|tirou|excluiu|"
                    + "a retir\u00e9|a supprim\u00e9|a enlev\u00e9|retire|supprime|"
                    + "entfernt|ha rimosso|ha tolto|rimosso|tolto|verwijderd");

    /** First-person / second-person pronouns in any supported language — if a sentence
     *  addresses someone, it is conversation, not a tapback tagline. */
    private static final Pattern PERSONAL = compileWordPattern(
            "i(?!\\p{L})|i['’]m|me(?!\\p{L})|my(?!\\p{L})|you|yo(?!\\p{L})|tú(?!\\p{L})|eu(?!\\p{L})|"
                    + "je(?!\\p{L})|j['’]|moi(?!\\p{L})|ich(?!\\p{L})|du(?!\\p{L})|io(?!\\p{L})|"
                    + "ik(?!\\p{L})|jij(?!\\p{L})");

    /** A quoted span, any recognized quote style (straight, curly, «» and CJK corner
     *  brackets), as one unit to subtract before pronoun tests. */
    private static final Pattern QUOTED = Pattern.compile(
            "[“\"”«„‚‘「『][^“\"”»«„‚‘’」』]*[”\"“»«‘’」』]");

    /** Loose media phrase ("an image", "une photo", …), any supported language. */
    private static final Pattern MEDIA_LOOSE = compileWordPattern(
            "(?:an?|una?|uma?|une|ein(?:e[nm]?)?|un['’])\\s+(?:image|imagen|imagem|photo|foto|"
                    + "bild|immagine|picture|video|v\u00EDdeo|vid\u00E9o|movie|pel\u00EDcula|filme|"
                    + "film|attachment|archivo adjunto|anexo|pi\u00E8ce jointe|anhang|allegato|"
                    + "audio message|mensaje de audio|mensagem de \u00E1udio|message audio|"
                    + "sprachnachricht|messaggio audio|gif|sticker|autocollant)" +
                    "(?!\\p{L})");

    /** Emoji → outgoing English phrasing {verb, removal noun}. */
    private static final HashMap<String, String[]> SEND = new HashMap<>();

    static {
        // Keys carry no U+FE0F because text() strips it before the lookup. Each removal noun is a
        // REMOVED key, so a body built from it parses back to the same emoji.
        SEND.put("❤", new String[]{"Loved", "a heart"});
        SEND.put("👍", new String[]{"Liked", "a like"});
        SEND.put("👎", new String[]{"Disliked", "a dislike"});
        SEND.put("😂", new String[]{"Laughed at", "a laugh"});
        SEND.put("‼", new String[]{"Emphasized", "an exclamation"});
        SEND.put("❓", new String[]{"Questioned", "a question mark"});
    }

    static final class Parsed {
        final String emoji;
        final String text;       // quoted target, null = media ("an image")
        /**
         * True when the tapback withdraws a reaction instead of adding one.
         */
        final boolean removed;
        final boolean loose;     // heuristic match — no preview

        Parsed(String emoji, String text, boolean removed, boolean loose) {
            this.emoji = emoji;
            this.text = text;
            this.removed = removed;
            this.loose = loose;
        }
    }

    static final class Reaction {
        final String emoji;
        final String from;   // "me" or sender

        Reaction(String emoji, String from) {
            this.emoji = emoji;
            this.from = from;
        }
    }

    /**
     * Only the strict English forms count here; fold() uses this to keep tapbacks from becoming
     * targets.
     */
    static boolean isTapback(String body) {
        return body != null && strict(body.trim()) != null;
    }

    /**
     * Classifies a short tagline by its first emoji or else a loose keyword. Returns
     * {emoji, "1" if it uses removal wording else ""}, or null when the text is too long,
     * a sentence, or addresses someone.
     */
    private static String[] classify(String body) {
        // Collapses whitespace and drops one trailing ASCII or fullwidth colon, so a tagline such
        // as "Liked:" still passes the sentence test below.
        String s = body.replaceAll("\\s+", " ").trim()
                .replaceAll("[:：]$", "").trim();
        // Personal pronouns outside a quotation mean conversation, not a tapback.
        if (s.isEmpty() || s.length() > 60 || s.split(" ").length > 8
                || s.matches("(?s).*[\\n?.].*")
                    || PERSONAL.matcher(QUOTED.matcher(s).replaceAll("")).find()) {
            // Rejected when longer than 60 chars or 8 words, or when it contains '?' or '.';
            // newlines are already collapsed. Quoted spans are removed first, so a pronoun inside
            // the quoted target does not count.
            return null;
        }
        // First emoji, with its variation selectors, skin tones and ZWJ sequence.
        String em = null;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            // A skin tone modifier on its own never starts an emoji; it is only taken as a suffix.
            if (pictographic(cp) && (cp < 0x1F3FB || cp > 0x1F3FF)) {
                int end = i + Character.charCount(cp);
                while (end < s.length()) {
                    int c = s.codePointAt(end);
                    // Absorbs variation selectors and skin tones that follow the base pictograph.
                    if (c == 0xFE0F || (c >= 0x1F3FB && c <= 0x1F3FF)) {
                        end += Character.charCount(c);
                    } else if (c == 0x200D && end + 1 < s.length()
                            && pictographic(s.codePointAt(end + 1))) {
                        // A ZWJ is one char, so end + 1 is the next code point; a joined
                        // pictograph is taken into the same emoji, so a family sequence stays
                        // whole.
                        end += 1 + Character.charCount(s.codePointAt(end + 1));
                    } else {
                        break;
                    }
                }
                em = s.substring(i, end);
                break;
            }
            i += Character.charCount(cp);
        }
        // Keywords are tried only when no emoji was found, and the first matching pattern wins.
        for (int k = 0; em == null && k < LOOSE.length; k++) {
            if (LOOSE[k].matcher(s).find()) em = LOOSE_EMOJI[k];
        }
        return em == null ? null
                : new String[]{em, REMOVE_WORDS.matcher(s).find() ? "1" : ""};
    }

    /**
     * Coarse code point ranges, so arrows, dingbats and ©/®/™ all count as pictographs.
     */
    private static boolean pictographic(int cp) {
        return (cp >= 0x1F000 && cp <= 0x1FAFF)   // emoticons, pictographs, symbols ext
                || (cp >= 0x2600 && cp <= 0x27BF) // misc symbols & dingbats
                || (cp >= 0x2300 && cp <= 0x23FF) // hourglass etc.
                || (cp >= 0x2B00 && cp <= 0x2BFF)
                || (cp >= 0x2190 && cp <= 0x21FF)
                || cp == 0x203C || cp == 0x2049 || cp == 0x00A9 || cp == 0x00AE
                || cp == 0x2122 || cp == 0x3030 || cp == 0x303D || cp == 0x3297 || cp == 0x3299;
    }

    /**
     * Folds tapback messages onto their targets. Returns target id → reactions; the folded
     * tapback rows are removed from {@code msgs}. {@code otherBodies} maps a message id to
     * further texts a tapback may quote it by.
     */
    static HashMap fold(ArrayList<Store.Msg> msgs, HashMap<Long, List<String>> otherBodies) {
        // Ids of folded tapbacks; they also stop an already folded loose tapback from being picked
        // as a later target.
        HashSet<Long> consumed = new HashSet<>();
        // Per target, keyed by sender, so each sender holds at most one reaction; insertion order
        // follows each sender's latest reaction.
        HashMap<Long, LinkedHashMap<String, Reaction>> byTarget = new HashMap<>();

        // Runs in message order, so a later tapback from the same sender replaces or removes an
        // earlier one.
        for (int i = 0; i < msgs.size(); i++) {
            Store.Msg m = msgs.get(i);
            // A failed message is never folded as a tapback, but it can still be picked as a
            // target.
            if ("failed".equals(m.status)) continue;

            // Scan backwards for the nearest earlier message the tapback quotes, or for a
            // media tapback, the nearest message with media.
            Parsed p = null;
            Store.Msg target = null;
            // Candidates are tried in parseAll order, and the first one that finds a target is
            // used.
            for (Parsed pc : parseAll(m.body)) {
                for (int j = i - 1; j >= 0 && target == null; j--) {
                    Store.Msg c = msgs.get(j);
                    if (consumed.contains(c.id) || Reactions.isTapback(c.body)) continue;
                    if (pc.text == null) {
                        // A media tapback (text == null) attaches to the nearest earlier message
                        // with media.
                        if (c.mediaJson == null) continue;
                    } else if (!matches(c.body, pc.text)) {
                        // Also accept a match against the message's other known texts.
                        List<String> others = otherBodies.get(c.id);
                        boolean found = false;
                        if (others != null) {
                            for (String e : others) {
                                if (matches(e, pc.text)) { found = true; break; }
                            }
                        }
                        if (!found) continue;
                    }
                    target = c;
                }
                if (target != null) { p = pc; break; }
            }
            // A tapback with no target stays in the list as an ordinary message.
            if (target == null) continue;

            consumed.add(m.id);
            // Incoming rows use the sender, falling back to the contact; outgoing rows use "me".
            String from = m.in() ? (m.sender != null ? m.sender : m.contact) : "me";
            LinkedHashMap<String, Reaction> bySender = byTarget.computeIfAbsent(
                    target.id, key -> new LinkedHashMap<>());
            if (p.removed) { // only drop the sender's reaction if it is the removed emoji
                Reaction held = bySender.get(from);
                if (held != null && same(held.emoji, p.emoji)) bySender.remove(from);
            } else {
                // Removing before putting moves the sender to the end of the insertion order.
                bySender.remove(from);
                bySender.put(from, new Reaction(p.emoji, from));
            }
        }

        // Values are ArrayList<Reaction>; targets whose reactions were all removed are left out.
        HashMap result = new HashMap();
        for (Map.Entry<Long, LinkedHashMap<String, Reaction>> e : byTarget.entrySet()) {
            if (!e.getValue().isEmpty()) result.put(e.getKey(), new ArrayList(e.getValue().values()));
        }
        if (!consumed.isEmpty()) {
            // Drop the folded tapback rows from the list.
            msgs.removeIf(x -> consumed.contains(x.id));
        }
        return result;
    }

    /* Exact match after normalizing, or a quote truncated with "…" / "..." whose remaining
     * ≥8 chars prefix the body. */
    private static boolean matches(String body, String quoted) {
        if (body == null) return false;
        String a = norm(body), b = norm(quoted);
        if (b.isEmpty()) return false;
        if (a.equals(b)) return true;
        // Example: body "See you at the station", quote "See you at…" strips to "See you at" (10
        // chars), which is a prefix, so it matches. The quote "Hi…" strips to 2 chars and needs an
        // exact match.
        String stripped = b.replaceAll("(…|\\.\\.\\.)$", "").trim();
        if (!stripped.equals(b) && stripped.length() >= 8 && a.startsWith(stripped)) return true;
        return false;
    }

    /**
     * Also used by preview(), so a shown quote has the same quote and spacing changes.
     */
    static String norm(String s) {
        return s.replaceAll("[‘’]", "'") // smart → straight
                .replaceAll("\\s+", " ").trim();
    }

    /** Candidate reactions in a body: the strict form alone, else one per opening quote
     *  before the last closing quote, else a loose media phrase. */
    static ArrayList<Parsed> parseAll(String body) {
        ArrayList<Parsed> out = new ArrayList<>();
        if (body == null) return out;
        String t = body.trim();
        // A strict match is the only candidate, so the loose rules never run on it.
        Parsed strict = strict(t);
        if (strict != null) {
            out.add(strict);
            return out;
        }
        // Last closing quote mark.
        int cq = -1;
        // « and ‘ are in both the closing and opening sets, so either direction of guillemets can
        // close.
        for (int i = t.length() - 1; i >= 0; i--) {
            if ("”\"“»«‘’」』".indexOf(t.charAt(i)) >= 0) { cq = i; break; }
        }
        for (int i = 0; cq > 0 && i < cq; i++) {
            // Each opening mark before cq gives one candidate: the tagline is the text outside the
            // span and the target is inside it. For example, "A aimé « Bonjour »" classifies "A
            // aimé" as 👍 with target "Bonjour".
            if ("“\"”«„‚‘「『".indexOf(t.charAt(i)) >= 0) {
                String[] tag = classify(t.substring(0, i) + " " + t.substring(cq + 1));
                // Also trims U+00A0 and U+202F, the no-break spaces used around French guillemets,
                // which \s does not cover.
                String target = t.substring(i + 1, cq).replaceAll("^[\\s\\u00a0\\u202f]+|[\\s\\u00a0\\u202f]+$", "");
                if (tag != null && !target.isEmpty()) {
                    out.add(new Parsed(tag[0], target, !tag[1].isEmpty(), true));
                }
            }
        }
        // Media fallback runs only when no quoted candidate was found; classify() reads the
        // tagline with the media phrase cut out.
        if (out.isEmpty() && t.length() <= 80) {
            java.util.regex.Matcher mm = MEDIA_LOOSE.matcher(t);
            if (mm.find()) {
                String[] tag = classify(t.substring(0, mm.start()) + " " + t.substring(mm.end()));
                if (tag != null) {
                    out.add(new Parsed(tag[0], null, !tag[1].isEmpty(), true));
                }
            }
        }
        return out;
    }

    private static Parsed strict(String t) {
        java.util.regex.Matcher m = VERB.matcher(t);
        if (m.matches()) {
            Object[] tgt = target(m);
            // When VERB matches but the target is unquoted and not media, the result is null;
            // REACTED and REMOVE are not tried.
            return (Boolean) tgt[0] ? new Parsed(
                    VERBS.get(m.group(1).toLowerCase()), (String) tgt[1], false, false) : null;
        }
        m = REACTED.matcher(t);
        // The 8 code point limit keeps a long "Reacted … to …" phrase from being read as an emoji.
        if (m.matches() && m.group(1).codePointCount(0, m.group(1).length()) <= 8) {
            Object[] tgt = target(m);
            return (Boolean) tgt[0] ? new Parsed(m.group(1), (String) tgt[1], false, false) : null;
        }
        m = REMOVE.matcher(t);
        if (m.matches()) {
            String em = REMOVED.get(m.group(1).toLowerCase());
            if (em == null) {
                // Any other short name after "a"/"an" is taken as the emoji itself.
                java.util.regex.Matcher shortName = Pattern.compile("^an? (.{1,8})$").matcher(m.group(1));
                if (shortName.matches()) em = shortName.group(1);
            }
            Object[] tgt = target(m);
            if (em != null && (Boolean) tgt[0]) {
                return new Parsed(em, (String) tgt[1], true, false);
            }
        }
        return null;
    }

    // Object[] {ok, quotedTarget-or-null(= media)} from a matcher's groups 2/3.
    private static Object[] target(java.util.regex.Matcher m) {
        // A quoted group wins. Unquoted text is accepted only when it is a media phrase, which
        // returns a null target meaning media.
        if (m.group(2) != null) return new Object[]{true, m.group(2)};
        if (m.group(3) != null && MEDIA.matcher(m.group(3).trim()).matches()) {
            return new Object[]{true, null};
        }
        return new Object[]{false, null};
    }

    /** Short preview text of a strict tapback body, or null. */
    static String preview(String body) {
        // Only the first candidate is used, and loose ones give no preview.
        ArrayList<Parsed> all = parseAll(body);
        Parsed p = all.isEmpty() ? null : all.get(0);
        if (p == null || p.loose) return null;
        String t = p.text == null ? "a photo" : ("“" + norm(p.text) + "”");
        // Example: "Loved “hi”" gives "❤️ to “hi”"; a media removal gives "Removed ❤️ from a
        // photo".
        return p.removed ? ("Removed " + p.emoji + " from " + t) : (p.emoji + " to " + t);
    }

    /** Emoji equality ignoring the variation selector U+FE0F. */
    static boolean same(String a, String b) {
        // Works on whole strings, so "❤️" equals "❤" but a skin toned emoji differs from its base.
        return a != null && b != null && a.replace("\uFE0F", "").equals(b.replace("\uFE0F", ""));
    }

    /** Outgoing body for a tapback on `target`. */
    static String text(String emoji, Store.Msg target, boolean remove) {
        String quoted = target.body == null ? "" : target.body.trim();
        String t;
        if (!quoted.isEmpty()) {
            // Counts code points, so a surrogate pair is never split. The "…" suffix lets
            // matches() accept the quote as a prefix of the full body.
            if (quoted.codePointCount(0, quoted.length()) > 100) {
                quoted = quoted.substring(0, quoted.offsetByCodePoints(0, 100)).trim() + "…";
            }
            t = "“" + quoted + "”";
        } else {
            // An empty body with media gives "an image", which MEDIA accepts on the receiving
            // side.
            t = target.mediaJson != null ? "an image" : "“”";
        }
        String[] phrasing = SEND.get(emoji.replace("\uFE0F", ""));
        // Emoji not in SEND are written as "a " plus the emoji, which strict() reads back through
        // its short name fallback.
        if (remove) return "Removed " + (phrasing != null ? phrasing[1] : "a " + emoji) + " from " + t;
        return phrasing != null ? phrasing[0] + " " + t : "Reacted " + emoji + " to " + t;
    }

    // Case-insensitive (Unicode) pattern that must not start inside a word.
    private static Pattern compileWordPattern(String body) {
        // The lookbehind only bars a match that starts inside a word; the end stays open, so
        // "emphasi" matches "emphasized" and "love" matches "lovely".
        return Pattern.compile("(?<!\\p{L})(?:" + body + ")",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }
}
