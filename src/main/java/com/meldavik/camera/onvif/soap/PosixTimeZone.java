/*
 * Parses a POSIX TZ string, or a region name mapped to one, into standard and daylight offsets and
 * change rules, and can rebuild an equivalent POSIX string from those pieces. The constructor
 * resolves the input through the region-to-posix and posix-to-region lookups and then runs
 * ParsePosix. ParsePosix walks one StrTok cursor through ParseAbbrev, ParseOffset and ParseChange
 * to fill the two Tm records and zone names. For unmatched input the constructor retries the
 * region lookup with the string from toPosix. toPosix uses ConstructAbbrev, ConstructOffset and
 * ConstructChange, which invert the parsing conventions, so parsing a canonical spec and
 * rebuilding it gives the same text.
 */
package com.meldavik.camera.onvif.soap;

public class PosixTimeZone {
    /**
     * One side of the zone: tm_gmtoff is seconds east of GMT, and a change rule uses tm_mon as the
     * zero-based month, tm_mday as the week 1 to 5, tm_wday as the weekday and tm_sec as seconds
     * after midnight. tm_yday is zero for the M form, positive for a J day and -1-n for a bare day
     * n.
     */
    private class Tm {
        long tm_gmtoff;
        int tm_sec;
        int tm_min;
        int tm_hour;
        int tm_mday;
        int tm_mon;
        int tm_year;
        int tm_wday;
        int tm_yday;
        int tm_isdst;
    };

    /**
     * Read cursor over the spec string; every parse helper advances the same instance, so the
     * order of calls decides which part of the string each one sees.
     */
    private class StrTok {
        final String _buf;
        int _ndx;

        StrTok(String buffer) {
            _buf = buffer;
            _ndx = 0;
        }

        /**
         * Returns 0 past the end so callers can peek without a bounds check; 0 is not a digit, a
         * letter or any delimiter the parsers test for.
         */
        char ch() {
            if (end())
                return 0;
            return _buf.charAt(_ndx);
        }

        boolean end() {
            return _ndx >= _buf.length();
        }

        void inc() {
            _ndx++;
        }

        int pos() {
            return _ndx;
        }

        String buf() {
            return _buf;
        }
    };

    /**
     * Region reported when neither lookup recognises the spec.
     */
    private static final String kCustomRegion = "Greenwich/Custom";
    private static final String kBadTimeZone = "bad posix timezone specifier";
    /**
     * Upper bound on abbreviation length; the lower bound of 3 is checked inline in ParseAbbrev.
     */
    private static final int _POSIX_TZNAME_MAX = 6;

    /**
     * _std also carries the rule for returning to standard time, and _dst the rule for entering
     * daylight time.
     */
    private Tm _std = new Tm();
    private Tm _dst = new Tm();

    /**
     * An empty _stdZone makes toPosix return an empty string; an empty _dstZone means there is no
     * daylight rule.
     */
    private String _stdZone = "";
    private String _dstZone = "";
    private String _region = "";

    public PosixTimeZone(final String tz) {
        // A leading colon is skipped only for the region lookup and the stored region.
        int pos = (tz.charAt(0) == ':' ? 1 : 0);

        String posix = RegionToPosix.INSTANCE.getPosix((tz.substring(pos)));
        // When the input is not a known region, it is parsed as a POSIX string itself, and the
        // region comes from a reverse lookup of that raw string.
        if (posix == null) {
            posix = tz;
            ///> Maybe it's a pure custom posix style
            _region = PosixToRegion.INSTANCE.getTimeZone(posix);
            if (_region == null)
                _region = kCustomRegion;
        } else {
            _region = tz.substring(pos);
        }

        // Throws IllegalArgumentException on a malformed spec, so a bad string fails construction.
        ParsePosix(posix);

        ///> If region is Greenwich/Custom then see if the parsed
        ///  pieces match any region
        if (_region.equals(kCustomRegion)) {
            // The rebuilt canonical form may match where the raw text did not:
            // EST5EDT4,M3.2.0,M11.1.0 rebuilds as EST5EDT,M3.2.0,M11.1.0 because the one-hour DST
            // offset is dropped.
            String matchedRegion = PosixToRegion.INSTANCE.getTimeZone(toPosix());
            if (matchedRegion != null)
                _region = matchedRegion;
        }
    }

    public String toRegion() {
        return _region;
    }

    /// <summary>
    /// Create a posix timezone specifier string
    /// </summary>
    String toPosix() {
        // The stored offset is seconds east, but POSIX writes seconds west, so it is negated: a
        // tm_gmtoff of -18000 prints as 5.
        StringBuilder oss = new StringBuilder();

        if (_stdZone.isEmpty()) {
            return "";
        }

        oss.append(ConstructAbbrev(_stdZone))
                .append(ConstructOffset(-1l * _std.tm_gmtoff));

        if (!_dstZone.isEmpty()) {
            oss.append(ConstructAbbrev(_dstZone));

            // The DST offset is written only when it is not exactly one hour ahead of standard.
            // This mirrors the default ParsePosix applies when the offset is absent.
            if (_dst.tm_gmtoff - _std.tm_gmtoff != 3600) {
                oss.append(ConstructOffset(-1l * _dst.tm_gmtoff));
            }

            // The start rule (_dst) comes before the end rule (_std), which is the order
            // ParsePosix reads them in.
            oss.append(ConstructChange(_dst))
                    .append(ConstructChange(_std));
        }

        return oss.toString();
    }

    /// <summary>
    /// Convert a posix timezone specifier string into
    ///   separate pieces.
    /// </summary>
    private void ParsePosix(final String posix) {
        ///> Empty zone, keep the defaults
        if (posix.equals(("<0>0"))) {
            // The quoted name 0 is too short for ParseAbbrev's length check, so this spec is
            // matched exactly and leaves both zones empty.
            return;
        }

        // The grammar is std offset [dst [offset] [,start[/time],end[/time]]], read left to right
        // through one cursor.
        StrTok tok = new StrTok(posix);

        ///> Get the standard zone abbreviation
        _stdZone = ParseAbbrev(tok);

        ///> Get the standard hour offset from GMT
        ///  Note: The offset is negative so this
        ///  field is reversed for the gmtoff.
        _std.tm_gmtoff = ParseOffset(tok, true);

        if (tok.end()) {
            ///> No daylight savings zone
        } else {
            ///> Get the daylight savings zone abbreviation
            _dstZone = ParseAbbrev(tok);

            ///> Get the daylight savings hour offset from GMT
            ///  If not present, set the hour value as the
            ///  standard gmtoff plus one hour
            ///  Note: The offset is negative so this
            ///  field is reversed for the gmtoff.

            if (tok.end() || tok.ch() == ',') {
                // Example: EST5EDT gives a standard offset of -18000 and a DST offset of -14400.
                _dst.tm_gmtoff = _std.tm_gmtoff + 3600;
            } else {
                // A sign or digit after the DST name is its own offset, so EDT4 gives -14400.
                _dst.tm_gmtoff = ParseOffset(tok, true);
            }
        }

        if (_dstZone.isEmpty()) {
            // Without a DST name, nothing may follow the standard offset.
            if (!tok.end()) {
                throw new IllegalArgumentException(kBadTimeZone);
            }
        } else {
            ///> From here on tm_mon, tm_mday (week) and tm_wday
            ///  give the change date, and tm_sec the time of the
            ///  change after midnight
            ///  Default start: 02:00 the first Sunday in January
            ///  Default end: 02:00 the first Sunday in December

            _std.tm_sec = 2 * 3600;
            // tm_mday here is the week of the month, not a day of the month.
            _std.tm_mday = 1;
            _std.tm_mon = 11;
            _std.tm_wday = 0;
            _std.tm_yday = 0;
            _std.tm_isdst = 0;

            _dst.tm_sec = 2 * 3600;
            _dst.tm_mday = 1;
            _dst.tm_mon = 0;
            _dst.tm_wday = 0;
            _dst.tm_yday = 0;
            _dst.tm_isdst = 1;

            // Each rule is optional, and the defaults above stand for any rule that is left out.
            if (!tok.end()) {
                ///> Get start of daylight savings change
                ParseChange(tok, _dst);
            }

            if (!tok.end()) {
                ///> Get end of daylight savings change
                ParseChange(tok, _std);
            }

            // Anything after the end rule is rejected.
            if (!tok.end()) {
                throw new IllegalArgumentException(kBadTimeZone);
            }
        }

    }

    /**
     * Reads either a quoted name, returned without its angle brackets, or a run of letters. Both
     * must be 3 to 6 characters long, except that a spec starting with <GMT may also contain dots
     * and may have any length in the quoted form.
     */
    private String ParseAbbrev(StrTok tok) {
        if (tok.end()) {
            throw new IllegalArgumentException(kBadTimeZone);
        }

        ///> BNF for abbrev: <+123  ---- or ----   ABCDEF->
        final String retval;

        if (tok.ch() == '<') {
            tok.inc();

            int start = tok.pos();

            while (!tok.end()) {
                char c = tok.ch();

                if (c == '>')
                    break;

                if (Character.isAlphabetic(c) || Character.isDigit(c) || c == '+' || c == '-') {
                    ///> Valid name characters
                } else if (c == '.' && tok.buf().startsWith("<GMT")) {
                    ///> Evil extension used in posix-like strings for gmt offsets
                } else {
                    throw new IllegalArgumentException(kBadTimeZone);
                }

                tok.inc();
            }

            // Reaching the end without a closing bracket is an error.
            if (tok.end())
                throw new IllegalArgumentException(kBadTimeZone);

            int len = tok.pos() - start;

            if (len < 3 || len > _POSIX_TZNAME_MAX) {
                if (tok.buf().startsWith("<GMT")) {
                    ///> Evil extension strikes again
                } else {
                    throw new IllegalArgumentException(kBadTimeZone);
                }
            }

            retval = tok.buf().substring(start, tok.pos());
            // Steps past the closing bracket so the offset parser starts on the next character.
            tok.inc();
        } else {
            int start = tok.pos();

            while (!tok.end()) {
                if (!Character.isAlphabetic(tok.ch())) {
                    break;
                }
                tok.inc();
            }

            int len = tok.pos() - start;
            // An unquoted name stops at the first non-letter, such as the digit 5 in EST5.
            if (len < 3 || len > _POSIX_TZNAME_MAX)
                throw new IllegalArgumentException(kBadTimeZone);

            retval = tok.buf().substring(start, tok.pos());
        }

        return retval;
    }

    /**
     * Returns seconds. With allowSign, the POSIX west-positive sign is flipped to east-positive,
     * so 5 gives -18000 and -5:30 gives 19800; without it the value stays positive, so a change
     * time of 3 gives 10800. Hours take one or two digits up to 24, while minutes and seconds each
     * need exactly two digits and at most 59.
     */
    private int ParseOffset(StrTok tok, boolean allowSign) throws IllegalArgumentException {
        if (tok.end()) {
            throw new IllegalArgumentException(kBadTimeZone);
        }

        int sign = (allowSign ? -1 : 1);

        ///> BNF for offset: 12:34:52
        if (allowSign) {
            if (tok.ch() == '-') {
                sign = 1;
                tok.inc();

                if (tok.end()) {
                    throw new IllegalArgumentException(kBadTimeZone);
                }
            } else if (tok.ch() == '+') {
                tok.inc();

                if (tok.end()) {
                    throw new IllegalArgumentException(kBadTimeZone);
                }
            }
        }

        // At least one hour digit is required after any sign.
        if (!Character.isDigit(tok.ch())) {
            throw new IllegalArgumentException(kBadTimeZone);
        }

        int retval = tok.ch() - '0';
        tok.inc();

        if (!tok.end() && Character.isDigit(tok.ch())) {
            retval *= 10;
            retval += tok.ch() - '0';
            tok.inc();
        }

        // The limit applies before minutes are added, so 24:59:59 is accepted.
        if (retval > 24) {
            throw new IllegalArgumentException(kBadTimeZone);
        }

        retval *= 3600;

        if (!tok.end() && tok.ch() == ':') {
            tok.inc();

            if (tok.end() || !Character.isDigit(tok.ch())) {
                throw new IllegalArgumentException(kBadTimeZone);
            }

            int minutes = 10 * (tok.ch() - '0');

            tok.inc();

            if (tok.end() || !Character.isDigit(tok.ch())) {
                throw new IllegalArgumentException(kBadTimeZone);
            }

            minutes += (tok.ch() - '0');

            if (minutes > 59) {
                throw new IllegalArgumentException(kBadTimeZone);
            }

            retval += (minutes * 60);
            tok.inc();

            if (!tok.end() && tok.ch() == ':') {
                tok.inc();

                if (tok.end() || !Character.isDigit(tok.ch())) {
                    throw new IllegalArgumentException(kBadTimeZone);
                }

                int seconds = 10 * (tok.ch() - '0');

                tok.inc();

                if (tok.end() || !Character.isDigit(tok.ch())) {
                    throw new IllegalArgumentException(kBadTimeZone);
                }

                seconds += (tok.ch() - '0');

                if (seconds > 59) {
                    throw new IllegalArgumentException(kBadTimeZone);
                }

                retval += seconds;
                tok.inc();
            }
        }

        retval *= sign;
        return retval;
    }

    /**
     * Parses one ,rule[/time] item into t. Mm.w.d stores the zero-based month, week and weekday
     * and leaves tm_yday at the zero that ParsePosix set. Jn stores n, 1 to 365, in tm_yday. A
     * bare n, 0 to 365, is stored as -1-n so that even day 0 differs from the zero that marks the
     * M form.
     */
    private void ParseChange(StrTok tok, Tm t) {
        if (tok.end()) {
            throw new IllegalArgumentException(kBadTimeZone);
        }

        if (tok.ch() != ',') {
            throw new IllegalArgumentException(kBadTimeZone);
        }

        tok.inc();

        if (tok.end()) {
            throw new IllegalArgumentException(kBadTimeZone);
        }

        if (tok.ch() == 'M') {
            tok.inc();

            if (tok.end() || !Character.isDigit(tok.ch())) {
                throw new IllegalArgumentException(kBadTimeZone);
            }

            t.tm_mon = tok.ch() - '0';
            tok.inc();

            if (tok.end()) {
                throw new IllegalArgumentException(kBadTimeZone);
            }

            if (Character.isDigit(tok.ch())) {
                t.tm_mon *= 10;
                t.tm_mon += (tok.ch() - '0');
                tok.inc();
            }

            // Converts the 1-based month to 0-based; ConstructChange adds the 1 back.
            t.tm_mon--;

            if (tok.end() || tok.ch() != '.' || t.tm_mon < 0 || t.tm_mon > 11) {
                throw new IllegalArgumentException(kBadTimeZone);
            }

            tok.inc();

            if (tok.end() || !Character.isDigit(tok.ch())) {
                throw new IllegalArgumentException(kBadTimeZone);
            }

            t.tm_mday = (tok.ch() - '0');
            tok.inc();

            if (tok.end() || tok.ch() != '.' || t.tm_mday < 1 || t.tm_mday > 5) {
                throw new IllegalArgumentException(kBadTimeZone);
            }

            tok.inc();

            if (tok.end() || !Character.isDigit(tok.ch())) {
                throw new IllegalArgumentException(kBadTimeZone);
            }

            t.tm_wday = (tok.ch() - '0');
            tok.inc();

            if (t.tm_wday > 6) {
                throw new IllegalArgumentException(kBadTimeZone);
            }
        } else if (tok.ch() == 'J') {
            tok.inc();

            if (tok.end() || !Character.isDigit(tok.ch())) {
                throw new IllegalArgumentException(kBadTimeZone);
            }

            int day = (tok.ch() - '0');
            tok.inc();

            if (!tok.end() && Character.isDigit(tok.ch())) {
                day *= 10;
                day += (tok.ch() - '0');
                tok.inc();

                if (!tok.end() && Character.isDigit(tok.ch())) {
                    day *= 10;
                    day += (tok.ch() - '0');
                    tok.inc();
                }
            }

            if (day < 1 || day > 365) {
                throw new IllegalArgumentException(kBadTimeZone);
            }

            t.tm_yday = day;
        } else {
            if (!Character.isDigit(tok.ch())) {
                throw new IllegalArgumentException(kBadTimeZone);
            }

            int day = (tok.ch() - '0');
            tok.inc();

            if (!tok.end() && Character.isDigit(tok.ch())) {
                day *= 10;
                day += (tok.ch() - '0');
                tok.inc();

                if (!tok.end() && Character.isDigit(tok.ch())) {
                    day *= 10;
                    day += (tok.ch() - '0');
                    tok.inc();
                }
            }

            // Zero is allowed here, unlike in the J form; day 0 is stored as -1 and day 59 as -60.
            if (day < 0 || day > 365) {
                throw new IllegalArgumentException(kBadTimeZone);
            }

            ///> Circumvent the assumption that 0 means "no date"
            t.tm_yday = -1 - day;
        }

        if (!tok.end() && tok.ch() == '/') {
            tok.inc();

            // The change time is unsigned; without it tm_sec keeps the 02:00 default.
            t.tm_sec = ParseOffset(tok, false);
        }
    }

    /**
     * Wraps the name in angle brackets when any character is not a letter, so +0530 becomes
     * <+0530>, which reverses ParseAbbrev's quoted form.
     */
    private String ConstructAbbrev(final String zone) {
        boolean quote = false;

        for (char c : zone.toCharArray()) {
            if (!Character.isAlphabetic(c)) {
                ///> Need to put this in brackets
                quote = true;
                break;
            }
        }

        StringBuilder oss = new StringBuilder();

        if (quote)
            oss.append("<");

        oss.append(zone);

        if (quote)
            oss.append(">");

        return oss.toString();
    }

    /**
     * Formats signed seconds as h[:mm[:ss]]. Java division truncates toward zero, so for -19800
     * min is -330 and hr is -5, and the remainder of -30 is made positive, giving -5:30. Minutes
     * print only when they or the seconds are nonzero.
     */
    String ConstructOffset(long t) {
        long min = t / 60;
        long sec = t - (60 * min);
        long hr = min / 60;

        ///> Keep only the minutes within the hour
        min -= (60 * hr);

        if (sec < 0)
            sec *= -1;
        if (min < 0)
            min *= -1;

        StringBuilder oss = new StringBuilder();

        oss.append(hr);

        if (min > 0 || sec > 0) {
            oss.append(String.format(":%02d", min));

            if (sec > 0) {
                oss.append(String.format(":%02d", sec));
            }
        }

        return oss.toString();
    }

    /**
     * Picks the output form from the sign of tm_yday: negative gives the bare day -1-tm_yday,
     * positive gives the J form, and zero gives the M form with the month made 1-based. For
     * example, month 2, week 2 and weekday 0 give ,M3.2.0.
     */
    String ConstructChange(Tm t) {
        StringBuilder oss = new StringBuilder();

        ///> Small hack used to represent zeroth Julian day
        if (t.tm_yday < 0) {
            oss.append(",").append(-1 - t.tm_yday);
        } else if (t.tm_yday > 0) {
            oss.append(",J").append(t.tm_yday);
        } else {
            oss.append(",M").append(t.tm_mon + 1).append(".").append(t.tm_mday).append(".").append(t.tm_wday);
        }

        // The default 02:00 is left out, so 7200 prints nothing and 10800 prints /3.
        if (t.tm_sec != 2 * 3600)
            oss.append("/").append(ConstructOffset(t.tm_sec));

        return oss.toString();
    }

}
