/*
 * Maps text emoticon codes such as ":)" or "(love)" to Unicode code points and turns them into
 * emoji strings. All keys are lower case. convertAll and the string overload of convert match
 * input case-insensitively, while toHex needs an exact lower-case key.
 */
package com.elvetec.happywe.utils;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Emoji
{
    @SuppressWarnings("NumericOverflow")
    private static HashMap<String, Integer> emojiMap = new HashMap<String, Integer>() {{

        // smilies

        put("=)", 0x1F60A);  // mild smile
        put(":-)", 0x1F60A); // mild smile
        put(":)", 0x1F60A);  // mild smile
        put("(smile)", 0x1F60A);  // mild smile

        put("=(", 0x1F61E);  // disappointed
        put(":-(", 0x1F61E); // disappointed
        put(":(", 0x1F61E);  // disappointed
        put(";-(", 0x1F61E);  // disappointed
        put("(sad)", 0x1F61E);  // sad

        put("=d", 0x1F603);  // smile
        put(":d", 0x1F603);  // smile
        put(":-d", 0x1F603); // smile
        put("(bigsmile)", 0x1F603); // big smile

        put(";-p", 0x1F61C);  // tongue slightly out
        put(":-p", 0x1F61C); // tongue slightly out
        put("><", 0x1F61D); // squinting tongue

        // people

        put("(y)", 0x1F44D); // like
        put("(n)", 0x1F44E); // dislike
        put("(p)", 0x1F44A); // respect
        put("(ok)", 0x1F44C); // ok

        put(";)", 0x1F609); // wink
        put(";-)", 0x1F609); // wink

        put(":@", 0x1F621); // very unhappy

        put(":'(", 0x1F622); // crying

        // transportation
        put("(rocket)", 0x1F680);
        put("(bus)", 0x1F683);
        put("(train1)", 0x1F684);
        put("(train2)", 0x1F685);
        put("(metro)", 0x1F687);
        put("(station)", 0x1F689);
        put("(ambulance)", 0x1F691);
        put("(fireengine)", 0x1F692);
        put("(police)", 0x1F693);
        put("(taxi)", 0x1F695);
        put("(car)", 0x1F697);
        put("(jeep)", 0x1F699);
        put("(delivery)", 0x1F69A);
        put("(boat)", 0x1F6A4);
        put("(bike)", 0x1F6B2);

        // people

        put("(ms)", 0x1F648);
        put("(mh)", 0x1F649);
        put("(mm)", 0x1F64A);
        put("(alien)", 0x1F47D);
        put("(man)", 0x1F466);
        put("(woman)", 0x1F467);
        put("(boy)", 0x1F468);
        put("(girl)", 0x1F469);

        // hearts
        put("(l)", 0x1F497); // heart
        put("(love)", 0x1F497); // heart

        put("(u)", 0x1F494); // heart broken
        put("(lc)", 0x1F492); // love.cupid

        // faces
        put("(@)", 0x1F638); // kitty
        put("(cat)", 0x1F638); // kitty

        // animals
        put("(chicken)", 0x1F414);
        put("(elephant)", 0x1F418);
        put("(octopus)", 0x1F419);


    }
    };

    /**
     * Replaces all the emoji codes in inputString with the corresponding emoticons.
     */
    public static String convertAll(String inputString){
        // HashMap order is unspecified, so overlapping codes convert differently from run to run.
        // For example, ":(sad)" becomes an emoji followed by "sad)" if ":(" is replaced first, or
        // ":" followed by an emoji if "(sad)" is.
        for (String emoji : emojiMap.keySet()) {
            // The contains check on a lower-cased copy avoids compiling a pattern for absent
            // codes. The replacement itself is case-insensitive, so ":D" and ":d" both convert.
            if (inputString.toLowerCase().contains(emoji)) {
                // Pattern.quote makes characters like "(" and ")" literal, and quoteReplacement
                // keeps the emoji text from being read as group references.
                inputString = Pattern.compile(Pattern.quote(emoji), Pattern.CASE_INSENSITIVE)
                        .matcher(inputString)
                        .replaceAll(Matcher.quoteReplacement(convert(emojiMap.get(emoji))));
            }
        }
        return inputString;
    }

    /**
     * Returns null for codes not in the map.
     */
    public static String convert(String stringEmoji) {
        if (emojiMap.containsKey(stringEmoji.toLowerCase()))
            return Emoji.convert(emojiMap.get(stringEmoji.toLowerCase()));
        return null;
    }

    public static String convert(int unicode) {
        // These code points lie above 0xFFFF, so toChars returns a surrogate pair; for example,
        // 0x1F60A becomes a two-char string.
        return new String(Character.toChars(unicode));
    }

    /**
     * Exact-key lookup with no lower-casing: ":d" gives 0x1F603, while ":D" gives -1.
     */
    public static int toHex(String emoji){
        if (emojiMap.containsKey(emoji))
            return emojiMap.get(emoji);

        return -1;
    }
}
