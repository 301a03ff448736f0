/*
 * Holds a fixed in-memory table that maps string keys to string values, and answers lookups
 * against it: numbered error texts and titles, per-scope interface and setting values, and icon
 * ids. The table is filled lazily by populate on the first lookup, whether after class load or
 * after clear. Every read goes through lookup, which returns the key wrapped in "???" when no
 * entry exists. isMissing recognises that marker, so lookupScoped can fall back between scoped and
 * plain keys, lookupOrDefault can swap in a caller value, and iconId can turn a missing or
 * non-numeric entry into the generic icon id. getText and getTitle build "_text" and "_title" keys
 * from an error id and log misses.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Has only static members, so the table and its loaded flag are shared by every caller in the
 * process and are never tied to an instance.
 */
public final class ResourceStrings {

    /**
     * Raw Hashtable keyed by String with String values. lookup casts each value to String, so
     * anything else stored here would fail there with a ClassCastException. Putting the same key
     * twice keeps only the later value.
     */
    private static Hashtable strings = new Hashtable();

    /**
     * Set by populate before the puts and reset by clear. A true value means the table is filled
     * and populate returns at once; false means the next lookup refills it.
     */
    private static boolean loaded = false;

    /**
     * Return the id of the icon with the specified name
     * 
     * @return the id of the icon codified as int
     */
    public static int iconId(String iconName) {
        // A null name returns -1 straight away, with no lookup and no fallback to the generic
        // icon. This is the only path that can return -1.
        if (iconName == null) {
            return -1;
        }

        // Names are normalised to the "icon_<name>.png" key form. For example, "email" becomes
        // "icon_email", and a name already starting with "icon_" is left as is, so the prefix is
        // never doubled.
        if (!iconName.startsWith("icon_")) {
            iconName = new StringBuffer().append("icon_").append(iconName).toString();
        }

        // The suffix check is case-sensitive. For example, "folder.png" becomes "icon_folder.png",
        // but "folder.PNG" becomes "icon_folder.PNG.png", which matches no entry and so falls back
        // to the generic icon.
        if (!iconName.endsWith(".png")) {
            iconName = new StringBuffer().append(iconName).append(".png").toString();
        }

        // -1 marks "no usable id yet". It stays -1 only when parsing fails below, because every
        // icon value in the table is a non-negative decimal.
        int iconId = -1;
        try {
            // Passing "" rather than null sends the name through the scoped branch. That branch
            // tries ".icon_x.png" and ".isp.icon_x.png", which match no key, and in between falls
            // back to the plain "icon_x.png" entry. A miss returns "???icon_x.png???" and logs a
            // notice before parseInt runs.
            iconId = Integer.parseInt(lookupScoped(iconName, ""));
        } catch (final NumberFormatException e) {
            // Reached when the lookup returned the missing marker or a non-numeric value. parseInt
            // throws on either, and iconId is left at -1 so the fallback below runs.
            Logger.debug(new StringBuffer().append("Couldn't find image id for ").append(iconName).toString());
        }

        // Unknown names resolve through the "icon_generic_isp.png" entry. For example,
        // iconId("unknown") tries "icon_unknown.png", fails to parse "???icon_unknown.png???",
        // then recurses with "generic_isp.png" and returns 20.
        if (iconId == -1) {
            iconId = iconId("generic_isp.png");
        }

        // Worked values: iconId("email") gives 9, iconId("folder.png") gives 17, and
        // iconId("access_control") gives 0. A result of 0 is a real id, not a failure.
        return iconId;
    }

    /**
     * This is the single read path into the table, and every other lookup method ends here. It
     * fills the table first, so a call made after clear or before any other call still sees every
     * entry.
     */
    private static String lookup(final String key) {
        populate();
        final String r = (String) strings.get(key);
        // A missing key comes back as a marker, not null: key "abc" yields "???abc???". Callers
        // can therefore always use the result as text, and they check for a miss with isMissing. A
        // null key would reach Hashtable.get, which throws NullPointerException.
        return (r == null) ? new StringBuffer().append("???").append(key).append("???").toString() : r;
    }

    /**
     * Detects the marker built by lookup from its text alone. Any stored value that both started
     * and ended with "???" would also read as missing.
     */
    private static boolean isMissing(final String r) {
        // The lone string "???" counts as missing, since it both starts and ends with the marker.
        return (r.startsWith("???") && r.endsWith("???"));
    }

    /**
     * Unscoped lookup that also reports a miss. getText and getTitle rely on it, so their keys are
     * never tried with a scope prefix.
     */
    private static String lookupOrLog(final String key) {
        // lookup calls populate again. Once loaded is true that second call only takes the class
        // lock and returns.
        populate();
        final String r = lookup(key);
        // The marker is still returned after logging, so callers get "???<key>???" text rather
        // than null.
        if (isMissing(r)) {
            Logger.notice(new StringBuffer().append("[Strings] Not found:").append(key).toString());
        }
        return r;
    }

    /**
     * With a scope, the order of preference is "<scope>.isp.<key>", then "<scope>.<key>", then the
     * plain key. For example, with scope "work" and key "folder.inbox", "work.folder.inbox" and
     * "folder.inbox" both miss, and "work.isp.folder.inbox" supplies the value. With key "0_text"
     * and scope "work", only the plain "0_text" entry exists, so that is returned.
     */
    public static String lookupScoped(final String key, final String scope) {
        String r;
        // A null scope means a single plain lookup with no fallbacks. The notice below then prints
        // the scope as the text "null".
        if (scope == null) {
            r = lookup(key);
        } else {
            // prefixLength records where the key starts inside "<scope>.". The "isp." insertion
            // below goes at exactly that position, after the key has been appended. For example,
            // with scope "work" it is 5.
            final StringBuffer buffer = new StringBuffer(scope).append('.');
            final int prefixLength = buffer.length();
            // This appends the key in place, so the buffer now holds "<scope>.<key>". The later
            // insert reuses it rather than rebuilding the string.
            r = lookup(buffer.append(key).toString());
            // The plain key is only consulted when the scoped one is missing. A "<scope>.<key>"
            // entry always beats the plain entry.
            if (isMissing(r)) {
                // If the plain key also misses, r keeps the scoped marker "???<scope>.<key>???",
                // not the plain one. That marker is the value returned when nothing matches.
                final String tmp = lookup(key);
                if (!isMissing(tmp)) {
                    r = tmp;
                }
            }
            // insert turns "work.folder.inbox" into "work.isp.folder.inbox". This lookup runs even
            // when an earlier step found a value, and a hit replaces that value, so "isp." entries
            // take priority over everything else.
            final String tmp = lookup(buffer.insert(prefixLength, "isp.").toString());
            if (!isMissing(tmp)) {
                r = tmp;
            }
        }
        // Every fully missed scoped lookup is logged here, including the ones lookupOrDefault then
        // replaces with its default. iconId's misses are logged here as well.
        if (isMissing(r)) {
            Logger.notice(new StringBuffer().append("[Strings] Not found: (").append(scope).append(".)").append(key)
                    .toString());
        }
        return r;
    }

    /**
     * Returns deflt only when no scoped, plain or "isp." entry exists. For example,
     * lookupOrDefault("sync.idle.timeout.value", "work", "300") misses all three keys, logs a
     * notice and returns "300". A null deflt is passed through unchanged.
     */
    public static String lookupOrDefault(final String key, final String scope, final String deflt) {
        final String r = lookupScoped(key, scope);
        // The check runs on the final result from lookupScoped, so any hit, from whichever tier,
        // is returned instead of the default.
        return (isMissing(r)) ? deflt : r;
    }

    /**
     * Returns the text of the error if it exists, "???errorID_text???" otherwise
     */
    public static String getText(final String errorID) {
        // For example, getText("100") reads "100_text". The text is returned exactly as stored, so
        // any {0} or {1} placeholders stay in it. A null errorID becomes the key "null_text"
        // through StringBuffer.append and comes back as the marker.
        return lookupOrLog(new StringBuffer().append(errorID).append("_text").toString());
    }

    /**
     * Returns the title of the error if it exists, "???errorID_title???" otherwise
     */
    public static String getTitle(final String errorID) {
        // Paired with getText: for example, getTitle("0") reads "0_title". Unknown ids return
        // "???<id>_title???" and log a notice.
        return lookupOrLog(new StringBuffer().append(errorID).append("_title").toString());
    }

    /**
     * Holds the same class lock as populate, so a clear cannot interleave with a fill in progress.
     */
    public static synchronized void clear() {
        strings.clear();
        // Resetting the flag makes the next lookup call populate again, which rebuilds the full
        // table from the puts below.
        loaded = false;
    }

    /** Fills the table with all strings once; called before every lookup **/
    private static synchronized void populate() {
        // After the first fill every call ends here. The cost of each lookup is then one lock
        // acquisition plus one hash read.
        if (loaded) {
            return;
        }
        // The flag is set before the puts, but populate holds the class lock throughout. Any other
        // caller of populate waits until every put below has finished.
        loaded = true;
        // Numbered error entries come in "<code>_text" and "<code>_title" pairs, read by getText
        // and getTitle. Their order here does not matter, because Hashtable keeps no order.
        strings.put("0_text", "Klart");
        // A plain key with no scope prefix. It is reached by lookup and by lookupScoped's fallback
        // under any scope that has no "<scope>.help_text" or "<scope>.isp.help_text" entry.
        strings.put("help_text", "H\u00E4r visas dina e-postkonton. V\u00E4lj ett konto f\u00F6r att \u00E4ndra dess inst\u00E4llningar, eller L\u00E4gg till konto f\u00F6r att l\u00E4gga till ett nytt.");
        strings.put("0_title", "Inget fel");
        // {0} and {1} are positional placeholders. This class returns them unfilled, so whoever
        // displays the text has to substitute the arguments.
        strings.put("1000_text", "Den till\u00E5tna maxgr\u00E4nsen p\u00E5 {0} anv\u00E4ndare har \u00F6verskridits");
        strings.put("1000_title", "Det finns f\u00F6r m\u00E5nga anv\u00E4ndare");
        strings.put("1001_text", "Duplicerad anv\u00E4ndare: {0}");
        strings.put("1001_title", "Duplicerad anv\u00E4ndare");
        strings.put("1002_text", "Duplicerad enhet: {0}");
        strings.put("1002_title", "Duplicerad enhet");
        strings.put("1003_text", "Anv\u00E4ndaren kan inte hittas: {0}");
        strings.put("1003_title", "Anv\u00E4ndaren kan inte hittas");
        strings.put("1004_text", "Ogiligt datumformat: {0}. {1} f\u00F6rv\u00E4ntades.");
        strings.put("1004_title", "Ogiltigt datumformat");
        strings.put("1005_text", "Ogiligt datumformat: {0}. {1} f\u00F6rv\u00E4ntades");
        strings.put("1005_title", "Ogiltigt datumformat");
        strings.put("1008_text", "En obligatorisk parameter saknas: {0}");
        strings.put("1008_title", "En obligatorisk parameter saknas");
        // Codes are plain strings, so "100" and "1008" are unrelated keys. getText("100") never
        // matches a longer code that starts with the same digits.
        strings.put("100_text", "Ett fel uppstod. F\u00F6rs\u00F6k igen.");
        strings.put("100_title", "Internt fel");
        strings.put("1011_text",
                "Det anslutnings-ID ({0}) som angetts kunde inte hittas hos n\u00E5gon av de leverant\u00F6rer som anv\u00E4ndaren har tillg\u00E5ng till.");
        strings.put("1011_title", "Det gick inte att hitta m\u00E4rket");
        strings.put("1014_text", "Inget utg\u00E5ngsdatum har angetts");
        strings.put("1014_title", "Inget utg\u00E5ngsdatum har angetts");
        strings.put("1015_text", "\u00C5tkomst nekad");
        strings.put("1015_title", "\u00C5tkomst nekad");
        strings.put("1016_text", "API-\u00E5tkomst \u00E4r inte aktiv f\u00F6r: {0} ");
        strings.put("1016_title", "API-\u00E5tkomst \u00E4r inte aktiv");
        strings.put("101_text", "Ett fel intr\u00E4ffade. F\u00F6rs\u00F6k igen.");
        strings.put("101_title", "Fel: ogiltig beg\u00E4ran");
        strings.put("1020_text", "Internt fel: {0}");
        strings.put("1020_title", "Internt fel");
        strings.put("1023_text", "Det finns redan ett abonnemang med den angivna informationen");
        strings.put("1023_title", "Duplicerat abonnemang");
        strings.put("1024_text", "Flera matchande abonnemang hittades");
        strings.put("1024_title", "Flera matchande abonnemang hittades");
        strings.put("102_text", "Det g\u00E5r inte att ansluta till tj\u00E4nsten. F\u00F6rs\u00F6k igen.");
        strings.put("102_title", "Anslutningsfel");
        strings.put("1036_text", "Det gick inte att hitta fr\u00E5gan {0}");
        strings.put("1036_title", "Det gick inte att hitta fr\u00E5gan");
        strings.put("1037_text", "Inkonsekventa parametrar: {0} och {1}");
        strings.put("1037_title", "Inkonsekventa parametrar");
        strings.put("1038_text", "Ogiltigt msisdn-format: {0}");
        strings.put("1038_title", "Ogiltigt msisdn-format");
        strings.put("1039_text", "Ogiltig produktparameter: {0}");
        strings.put("1039_title", "Ogiltig produktparameter");
        strings.put("103_text", "Det gick inte att hitta din anslutning. Kontrollera det anslutnings-ID som du har angett.");
        strings.put("103_title", "Det gick inte att hitta anslutningen");
        strings.put("1040_text", "Abonnemanget kunde inte hittas");
        strings.put("1040_title", "Abonnemanget kunde inte hittas");
        strings.put("104_text", "Ett fel intr\u00E4ffade n\u00E4r data skickades. F\u00F6rs\u00F6k igen.");
        strings.put("104_title", "Datafel");
        strings.put("1050_text", "Det gick inte att g\u00F6ra ett replikeringsanrop till AOM-plattformen");
        strings.put("1050_title", "Det gick inte att g\u00F6ra ett replikeringsanrop till AOM-plattformen");
        strings.put("105_text", "En timeout intr\u00E4ffade n\u00E4r data skickades. F\u00F6rs\u00F6k igen.");
        strings.put("105_title", "Timeout-fel");
        strings.put("106_text", "Det g\u00E5r inte att skapa en anslutning till ditt e-postkonto. F\u00F6rs\u00F6k igen.");
        strings.put("106_title", "Det g\u00E5r inte att ansluta till postl\u00E5dan");
        strings.put("107_text",
                "Ett fel uppstod n\u00E4r en anslutning skulle skapas. Detta kan intr\u00E4ffa n\u00E4r n\u00E4tt\u00E4ckning saknas, n\u00E4r enheten \u00E4r i s.k. flight mode eller av andra orsaker. F\u00F6rs\u00F6k p\u00E5 nytt igen senare.");
        strings.put("107_title", "Anslutningen misslyckades");
        strings.put("108_text", "Servern \u00E4r upptagen. F\u00F6rs\u00F6k igen.");
        strings.put("108_title", "Servern \u00E4r upptagen");
        // Codes from 2000 upward continue the same pair pattern. Only the pairs listed here exist,
        // so an unlisted code such as 2104 returns the missing marker.
        strings.put("2000_text", "Autentiseringen misslyckades f\u00F6r {0}");
        strings.put("2000_title", "Autentiseringen misslyckades");
        strings.put("200_text", "Kontakta din tj\u00E4nsteleverant\u00F6r f\u00F6r att f\u00E5 en giltig licens.");
        strings.put("200_title", "Licensen accepterades inte");
        strings.put("2010_text", "Det fanns inget klient-ID i SMS-meddelandet");
        strings.put("2010_title", "Det fanns inget klient-ID i SMS-meddelandet");
        strings.put("2011_text", "Det gick inte att hitta n\u00E5gon klient med klient-ID ({0}).");
        strings.put("2011_title", "Det gick inte att hitta n\u00E5gon klient med det angivna klient-ID:t.");
        strings.put("2012_text", "Den angivna MSISDN-informationen \u00E4r ogiltig eller saknas: {0}");
        strings.put("2012_title", "MSISDN-informationen \u00E4r ogiltig eller saknas.");
        strings.put("2013_text", "Ogiltigt MSISDN-format: {0}. Ett numeriskt v\u00E4rde f\u00F6rv\u00E4ntades.");
        strings.put("2013_title", "Ogiltigt MSISDN-format");
        strings.put("2014_text", "Ogiligt ID-format f\u00F6r klient: {0}. Ett numeriskt v\u00E4rde f\u00F6rv\u00E4ntades.");
        strings.put("2014_title", "Ogiltigt format f\u00F6r klient-ID");
        strings.put("2015_text",
                "Det gick inte att hitta det f\u00F6rv\u00E4ntade laddningshuvudet i valideringsbeg\u00E4ran");
        strings.put("2015_title", "Valideringen av laddningshuvudet misslyckades");
        strings.put("201_text",
                "Ange ditt tillf\u00E4lliga l\u00F6senord f\u00F6r att installera om den h\u00E4r [anslutningen].");
        strings.put("201_title", "Ett l\u00F6senord m\u00E5ste anges");
        strings.put("202_text", "Det ID som du valde anv\u00E4nds redan. F\u00F6rs\u00F6k med ett annat ID.");
        strings.put("202_title", "Detta ID anv\u00E4nds redan");
        strings.put("203_text",
                "Det angivna tillf\u00E4lliga l\u00F6senordet kan vara felaktigt, anslutningens licens kan ha upph\u00F6rt att g\u00E4lla eller s\u00E5 kan anslutningen ha inaktiverats.");
        strings.put("203_title", "Anslutningsfel");
        strings.put("204_text", "Anslutningen har inaktiverats.");
        strings.put("204_title", "Anslutningen \u00E4r inaktiverad");
        strings.put("205_text", "Tj\u00E4nsten har inte aktiverats");
        strings.put("205_title", "Tj\u00E4nsten har inte aktiverats");
        strings.put("206_text",
                "Produktversionen som har angetts st\u00E4mmer inte med versionen som har installerats p\u00E5 rel\u00E4t");
        strings.put("206_title", "Produktversionsfel");
        strings.put("2099_text", "Transaktionen misslyckades p\u00E5 grund av en ej angiven orsak: {0}");
        strings.put("2099_title", "Transaktionen misslyckades p\u00E5 grund av en ej angiven orsak");
        strings.put("2100_text", "Autentiseringen misslyckades f\u00F6r: {0}");
        strings.put("2100_title", "Autentiseringen misslyckades");
        strings.put("2101_text", "\u00C5tkomst medgavs ej f\u00F6r {0} ");
        strings.put("2101_title", "\u00C5tkomst medgavs ej");
        strings.put("2102_text", "Anv\u00E4ndarkontot {0} har blockerats");
        strings.put("2102_title", "Kontot har blockerats");
        strings.put("2103_text", "N\u00E5gra av transaktionerna i en batch misslyckades.");
        strings.put("2103_title", "N\u00E5gra av transaktionerna i en batch misslyckades.");
        strings.put("2105_text", "Listanropet returnerade {0} poster \u2013 gr\u00E4nsen \u00E4r {1}.");
        strings.put("2105_title", "Den lista som returnerades var f\u00F6r stor");
        strings.put("2106_text",
                "Batchanropet beg\u00E4rde att f\u00E5 genomf\u00F6ra {0} transaktioner. Det maximala antalet \u00E4r {1}.");
        strings.put("2106_title", "Batchtransaktionens beg\u00E4ran \u00E4r st\u00F6rre \u00E4n dess storleksgr\u00E4ns.");
        strings.put("2107_text", "API-anropet saknade en obligatorisk parameter: {0}");
        strings.put("2107_title", "En obligatorisk parameter saknas i API-anropet.");
        strings.put("2108_text", "Parametern {0} var ogiltig f\u00F6r det h\u00E4r API-anropet.");
        strings.put("2108_title", "API-anropet inneh\u00F6ll en ogiltig parameter.");
        strings.put("2109_text", "Ett databasfel intr\u00E4ffade vid bearbetningen av f\u00F6ljande beg\u00E4ran: {0}");
        strings.put("2109_title", "Ett API-anrop kastade ett databasfel.");
        strings.put("2110_text", "Det g\u00E5r inte att anv\u00E4nda jokertecken i de h\u00E4r autentiseringsuppgifterna.");
        strings.put("2110_title", "Otill\u00E5ten anv\u00E4ndning av jokertecken.");
        strings.put("2111_text", "Ogiltigt jokertecken i parameterbeg\u00E4ran: {0}");
        strings.put("2111_title", "Ogiltig anv\u00E4ndning av jokertecken i f\u00F6rfr\u00E5gan.");
        strings.put("2112_text", "En SOAP-beg\u00E4ran, d\u00E4r huvudet saknades eller var ogiltigt, togs emot.");
        strings.put("2112_title", "En SOAP-beg\u00E4ran, d\u00E4r huvudet saknades eller var ogiltigt, togs emot.");
        strings.put("2113_text", "Den SOAP-beg\u00E4ran som togs emot saknade en obligatorisk rubikparameter: {0}");
        strings.put("2113_title", "En SOAP-beg\u00E4ran, d\u00E4r en rubikparameter saknades, togs emot.");
        strings.put("2114_text",
                "En SOAP-beg\u00E4ran mottogs fr\u00E5n f\u00F6ljande IP-adress: {0}. Den h\u00E4r adressen f\u00E5r inte anv\u00E4nda den aktuella API:n.");
        strings.put("2114_title", "En SOAP-beg\u00E4ran togs emot fr\u00E5n en blockerad IP-adress.");
        strings.put("2115_text", "API-\u00E5tkomst \u00E4r inte aktiv f\u00F6r: {0} ");
        strings.put("2115_title", "API-\u00E5tkomst \u00E4r inte aktiv");
        strings.put("2199_text", "SOAP-beg\u00E4ran misslyckades p\u00E5 grund av en ej angiven orsak: {0}");
        strings.put("2199_title", "SOAP-beg\u00E4ran misslyckades p\u00E5 grund av en ej angiven orsak");
        // Some values name API operations verbatim. These are message text only; no code here
        // parses or dispatches on them.
        strings.put("2200_text",
                "API-anropet till createAccountSubscription m\u00E5ste inneh\u00E5lla en av parametrarna AccountID eller MSISDN.");
        strings.put("2200_title", "AccountID eller MSISDN saknades n\u00E4r createAccountSubscription anropades.");
        strings.put("2221_text",
                "Anv\u00E4ndning av parametern Product i API-anropet listAccountSubscription kr\u00E4ver att minst en av MSISDN, AccountID eller GroupID anges.");
        strings.put("2221_title",
                "listAccountSubscriptions anropades med en produktparameter, men utan n\u00E5gon ID-parameter.");
        strings.put("2240_text",
                "De angivna kriterierna f\u00F6r identifiering av abonnemanget matchade flera poster. Uppdateringen behandlades inte.");
        strings.put("2240_title", "Kriterierna f\u00F6r identifiering av abonnemanget matchar flera poster.");
        strings.put("2241_text", "En ogiltig upps\u00E4ttning ID-parametrar angavs.");
        strings.put("2241_title", "En ogiltig upps\u00E4ttning ID-parametrar angavs.");
        strings.put("2242_text",
                "Ett API-anrop, utan n\u00E5gra ing\u00E5ende f\u00E4lt som beh\u00F6vde uppdateras, gjordes till updateAccountSubscription.");
        strings.put("2242_title", "Det finns inga angivna f\u00E4lt att uppdatera.");
        strings.put("2243_text",
                "De angivna kriterierna f\u00F6r identifiering av abonnemanget matchade inte n\u00E5gra poster. Inga uppdateringar gjordes.");
        strings.put("2243_title", "Kriterierna f\u00F6r identifiering av abonnemanget matchar inga poster.");
        strings.put("2261_text",
                "Anv\u00E4ndning av parametern Product i API-anropet deleteAccountSubscription kr\u00E4ver att minst en av MSISDN, AccountID eller GroupID anges.");
        strings.put("2261_title",
                "deleteAccountSubscriptions anropades med en produktparameter, men utan n\u00E5gon ID-parameter.");
        strings.put("2320_text",
                "De angivna kriterierna f\u00F6r identifiering av abonnemanget matchade flera poster. Uppdateringen behandlades inte.");
        strings.put("2320_title", "Kriterierna f\u00F6r identifiering av abonnemanget matchar flera poster.");
        strings.put("2321_text",
                "API-anropet till updateConnectorSubscription m\u00E5ste inneh\u00E5lla en av parametrarna SubscriptionId eller ConnectorId.");
        strings.put("2321_title", "En ogiltig upps\u00E4ttning ID-parametrar angavs.");
        strings.put("2322_text",
                "Ett API-anrop, utan n\u00E5gra ing\u00E5ende f\u00E4lt som beh\u00F6vde uppdateras, gjordes till updateConnectorSubscription.");
        strings.put("2322_title", "Det finns inga angivna f\u00E4lt att uppdatera.");
        strings.put("2323_text",
                "De angivna identifikationskriterierna f\u00F6r abonnemanget matchar inte n\u00E5gra poster. Ingen uppdatering gjordes.");
        strings.put("2323_title", "Kriterierna f\u00F6r identifiering av abonnemanget matchar inga poster.");
        strings.put("2361_text",
                "Om ett API-anrop med CE som produkt g\u00F6rs till createPreProvisionedAccount, m\u00E5ste ett anslutnings-ID och m\u00E4rkes-ID f\u00F6r internetleverant\u00F6rens server anges. F\u00F6r alla andra produktv\u00E4rden m\u00E5ste ett anslutnings-ID anges.");
        strings.put("2361_title", "createPreProvisionedAccount anropades med ogiltiga parametrar.");
        strings.put("2362_text",
                "Det angivna f\u00F6retagsnamnet kunde inte hittas i databasen, eller s\u00E5 matchar det anslutnings-ID som angetts inte n\u00E5gon internetleverant\u00F6r.");
        strings.put("2362_title", "Det gick inte att hitta ett f\u00F6retag som anv\u00E4nder sig av dessa parametrar.");
        strings.put("2363_text", "M\u00E4rkes-ID:t f\u00F6r internetleverant\u00F6rens server kunde inte hittas i databasen.");
        strings.put("2363_title",
                "M\u00E4rkes-ID:t f\u00F6r internetleverant\u00F6rens server kunde inte hittas i databasen.");
        strings.put("2364_text",
                "Internetleverant\u00F6rens server uppt\u00E4ckte att indata f\u00F6r m\u00E4rkes-ID:t saknar st\u00F6d f\u00F6r den angivna produkttypen.");
        strings.put("2364_title",
                "Internetleverant\u00F6rens server uppt\u00E4ckte att det angivna m\u00E4rkes-ID:t inte st\u00F6der den angivna produkttypen.");
        strings.put("2431_text", "Det finns flera matchande konton som kan uppdateras. L\u00F6senordet kan inte uppdateras.");
        strings.put("2431_title", "changeAccountPassword matchade fler \u00E4n ett konto.");
        strings.put("2432_text",
                "Det gick inte att hitta n\u00E5gra konton som matchar uppdateringen. Inga l\u00F6senord kommer att uppdateras.");
        strings.put("2432_title", "changeAccountPassword matchade inga konton.");
        strings.put("2433_text",
                "Ett fel uppstod vid ett f\u00F6rs\u00F6k att uppdatera l\u00F6senordet. Felet orsakades troligen av ett ogiltigt l\u00F6senord.");
        strings.put("2433_title", "Det gick inte att uppdatera l\u00F6senordet med changeAccountPassword.");
        strings.put("2601_text", "isValidConnectorId gjorde ett anrop med ett ID som redan anv\u00E4nds.");
        strings.put("2601_title", "Detta anslutnings-ID anv\u00E4nds redan.");
        strings.put("2781_text", "runScript anropade det angivna SQL-skriptet med ogiltiga parametrar.");
        strings.put("2781_title", "Ogiltiga parametrar f\u00F6r SQL-skript.");
        strings.put("2782_text", "runScript anropade ett ok\u00E4nt SQL-skript.");
        strings.put("2782_title", "Det gick inte att hitta n\u00E5got SQL-skript.");
        strings.put("2801_text",
                "Funktionen f\u00F6r att skicka en l\u00E4nk f\u00F6r h\u00E4mtning \u00E4r inte aktiverad i API:n.");
        strings.put("2801_title", "sendDownloadLink anropades n\u00E4r funktionen var inaktiverad.");
        strings.put("2802_text", "En meddelandebeg\u00E4ran till en SMS-gateway misslyckades.");
        strings.put("2802_title", "En meddelandebeg\u00E4ran till en SMS-gateway misslyckades.");
        strings.put("2803_text", "Det gick inte att hitta en klient f\u00F6r de angivna parametrarna.");
        strings.put("2803_title", "Det gick inte att hitta en klient f\u00F6r de angivna parametrarna.");
        // The 3000 range follows the same "<code>_text"/"<code>_title" layout. Several entries
        // here share identical text but have distinct titles.
        strings.put("3000_text",
                "E-posttestet misslyckades eftersom det inte gick att hitta den angivna e-postleverant\u00F6ren. Du beh\u00F6ver anv\u00E4nda POP3, IMAP, POP3S, IMAPS, SMTP eller SMTPS beroende p\u00E5 vad din leverant\u00F6r anv\u00E4nder");
        strings.put("3000_title", "Det gick inte att hitta e-postleverant\u00F6ren");
        strings.put("3001_text",
                "E-posttestet misslyckades eftersom det inte gick att ansluta till den angivna servern. Kontrollera inst\u00E4llningarna f\u00F6r din postl\u00E5da");
        strings.put("3001_title", "Anslutningen misslyckades");
        strings.put("3002_text",
                "E-posttestet misslyckades eftersom det inte gick att ansluta till den angivna servern. Kontrollera inst\u00E4llningarna f\u00F6r din postl\u00E5da");
        strings.put("3002_title", "Det gick inte att hitta inkorgen");
        strings.put("3003_text",
                "E-posttestet misslyckades eftersom s\u00F6kningen av meddelanden fr\u00E5n inkorgen misslyckades. Kontrollera inst\u00E4llningarna f\u00F6r din postl\u00E5da");
        strings.put("3003_title", "Det gick inte att g\u00F6ra en s\u00F6kning i inkorgen");
        strings.put("3004_text",
                "E-posttestet misslyckades p\u00E5 grund av en ogiltig e-postadress. Kontrollera den angivna e-postadressen");
        strings.put("3004_title", "Ogiltig e-postadress");
        strings.put("3005_text", "Den bifogade filen \u00E4r st\u00F6rre \u00E4n den maximalt till\u00E5tna storleken.");
        strings.put("3005_title", "Den bifogade filen \u00E4r f\u00F6r stor.");
        strings.put("3006_text", "Meddelandetexten \u00E4r f\u00F6r stor.");
        strings.put("3006_title", "Meddelandetexten \u00E4r f\u00F6r stor.");
        strings.put("300_text", "Klicka p\u00E5 OK f\u00F6r att kontrollera dina autentiseringsuppgifter innan du f\u00F6rs\u00F6ker igen.");
        strings.put("300_title", "Ogiltig inloggning");
        strings.put("301_text", "Klicka p\u00E5 OK f\u00F6r att kontrollera ditt anv\u00E4ndarnamn och l\u00F6senord innan du f\u00F6rs\u00F6ker igen.");
        strings.put("301_title", "Ogiltig inloggning");
        strings.put("302_text",
                "Det angivna anv\u00E4ndarnamnet kunde inte hittas i systemet. Kontrollera dina autentiseringsuppgifter och f\u00F6rs\u00F6k igen.");
        strings.put("302_title", "Det gick inte att hitta anv\u00E4ndaren");
        strings.put("303_text",
                "Det finns flera registreringar f\u00F6r det angivna anv\u00E4ndarnamnet. Kontrollera dina autentiseringsuppgifter och f\u00F6rs\u00F6k igen.");
        strings.put("303_title", "Anv\u00E4ndaren kan inte hittas");
        strings.put("304_text",
                "Det gick inte att hitta n\u00E5gra inst\u00E4llningar f\u00F6r din e-postserver. Ange kontoinformationen och f\u00F6rs\u00F6k igen");
        strings.put("304_title", "Det g\u00E5r inte att hitta servern");
        strings.put("305_text",
                "Inloggningen misslyckades. Ange anv\u00E4ndarnamnet f\u00F6r ditt e-postkonto, om det inte \u00E4r identiskt med din e-postadress.");
        strings.put("305_title", "Inloggningen misslyckades");
        strings.put("306_text",
                "Autentiseringen f\u00F6r det h\u00E4r kontot har misslyckats alltf\u00F6r m\u00E5nga g\u00E5nger. V\u00E4nta p\u00E5 att en uppl\u00E5sning g\u00F6rs eller kontakta administrat\u00F6ren.");
        strings.put("306_title", "Kontot har l\u00E5sts");
        strings.put("307_text",
                "Ett f\u00F6rdefinierat konto med samma telefonnummer har redan lagts till. Kontakta din tj\u00E4nsteleverant\u00F6r om tj\u00E4nsten inte fungerar.");
        strings.put("307_title", "Det finns redan ett f\u00F6rdefinierat konto");
        strings.put("308_text", "Anslutningen har dirigerats om till en annan server.");
        strings.put("308_title", "Omdirigerad");
        strings.put("309_text", "E-postservern \u00E4r inte tillg\u00E4nglig. F\u00F6rs\u00F6k igen.");
        strings.put("309_title", "Inloggningen misslyckades");
        strings.put("3100_text",
                "E-posttestet misslyckades p\u00E5 grund av ett ok\u00E4nt fel. Kontrollera inst\u00E4llningarna f\u00F6r din postl\u00E5da");
        strings.put("3100_title", "Ok\u00E4nt fel");
        strings.put("310_text",
                "Autentiseringen f\u00F6r det h\u00E4r kontot har misslyckats alltf\u00F6r m\u00E5nga g\u00E5nger. Det g\u00E5r inte att g\u00F6ra fler inloggningar via den h\u00E4r anslutningen. V\u00E4nta p\u00E5 att en uppl\u00E5sning g\u00F6rs eller kontakta administrat\u00F6ren f\u00F6r anslutningen om du vill kunna g\u00F6ra fler f\u00F6rs\u00F6k att logga in.");
        strings.put("310_title", "M\u00F6jligheten att logga in har inaktiverats");
        strings.put("311_text",
                "Klicka p\u00E5 OK f\u00F6r att kontrollera dina autentiseringsuppgifter/din RSA-token innan du f\u00F6rs\u00F6ker igen.");
        strings.put("311_title", "Ogiltig RSA-inloggning");
        strings.put("312_text",
                "Den klient som du anv\u00E4nder har inte certifierats av den h\u00E4r internetleverant\u00F6ren.");
        strings.put("312_title", "klienten \u00E4r inte certifierad av den h\u00E4r internetleverant\u00F6ren");
        strings.put("313_text", "Kontrollera att adressen (URL) \u00E4r korrekt.");
        strings.put("313_title", "Den URL som har angetts \u00E4r ogiltig.");
        strings.put("314_text", "Denna URL \u00E4r sp\u00E4rrad f\u00F6r direkt\u00E5komst.");
        strings.put("314_title", "Den URL som har angetts f\u00E5r inte anv\u00E4ndas.");
        strings.put("315_text",
                "Den offentliga nyckeln f\u00F6r fj\u00E4rrslutpunkten har \u00E4ndrats. Nyckeln indikerar ett intr\u00E5ngsf\u00F6rs\u00F6k. Data fr\u00E5n fj\u00E4rrslutpunkten har ignorerats.");
        strings.put("315_title", "Offentlig nyckel matchar inte.");
        strings.put("316_text",
                "F\u00F6r att uppdatera ditt e-postkonto i telefonen med det nya l\u00F6senordet, skicka texten 'E-post l\u00F6senord' till 1111");
        strings.put("316_title", "Felaktigt l\u00F6senord.");
        strings.put("317_text",
                "Servern p\u00E5 den adress du angav \u00E4r otillg\u00E4nglig. Det g\u00E5r inte att anv\u00E4nda Microsoft Exchange f\u00F6r att f\u00E5 tillg\u00E5ng till arbetsplatsens e-post om en VPN-/SSL-portal anv\u00E4nds. V\u00E4lj OK f\u00F6r att ansluta till arbetsplatsens e-post med n\u00E4sta anslutningsalternativ.");
        strings.put("317_title", "OWA-adress \u2013 otillg\u00E4nglig");
        strings.put("318_text",
                "Servern p\u00E5 den adress du angav \u00E4r inte en Microsoft Exchange-server. Bekr\u00E4fta din Microsoft Exchange-serveradress och f\u00F6rs\u00F6k igen.");
        strings.put("318_title", "Microsoft Exchange-adress \u2013 felaktig typ");
        strings.put("319_text",
                "Ditt l\u00F6senord har g\u00E5tt ut. \u00C4ndra l\u00F6senordet via datorn och f\u00F6rs\u00F6k igen med ditt nya l\u00F6senord.");
        strings.put("319_title", "L\u00F6senordet har upph\u00F6rt");
        strings.put("320_text",
                "Du har n\u00E5tt gr\u00E4nsen f\u00F6r hur m\u00E5nga telefoner du kan l\u00E4gga till. Kontakta administrat\u00F6ren.");
        strings.put("320_title", "F\u00F6r m\u00E5nga telefoner");
        strings.put("321_text",
                "Det gick inte att logga in. Det finns ingen ID-fil f\u00F6r Notes. Kontakta administrat\u00F6ren.");
        strings.put("321_title", "Det finns ingen ID-fil");
        // Here {0} appears twice in one value, so a single argument fills both places when the
        // caller substitutes it.
        strings.put("4001_text",
                "Det inte gick att ansluta till den angivna internetleverant\u00F6ren. Kontrollera anslutningsinst\u00E4llningarna.");
        strings.put("4001_title", "Anslutningen misslyckades");
        strings.put("4002_text",
                "Det g\u00E5r inte att skapa en anslutning till ditt {0}-e-postkonto . Anslutningen \u00E5terst\u00E4lls automatiskt. Om problemet kvarst\u00E5r kontrollerar du n\u00E4tverksinst\u00E4llningarna eller ocks\u00E5 ber du {0} om hj\u00E4lp.");
        strings.put("4002_title", "Anslutningsproblem");
        strings.put("400_text", "Det gick inte att uppdatera kontot. F\u00F6rs\u00F6k igen.");
        strings.put("400_title", "Uppdateringen misslyckades");
        // Three-digit and four-digit codes are interleaved in string order. That has no effect on
        // lookups.
        strings.put("5001_text", "XML i RPC-beg\u00E4ran var ogiltig.");
        strings.put("5001_title", "Felaktig XML i RPC");
        strings.put("5002_text", "Ett internt fel i XML RPC API har intr\u00E4ffat. F\u00F6rs\u00F6k igen.");
        strings.put("5002_title", "Internt fel i XML RPC API");
        strings.put("5003_text",
                "Ogiltiga eller saknade parametrar i XML RPC-beg\u00E4ran. Kontrollera parametrar och deras v\u00E4rden.");
        strings.put("5003_title", "Ogiltiga eller saknade parametrar");
        strings.put("500_text", "Det gick inte att spara dina data. F\u00F6rs\u00F6k igen.");
        strings.put("500_title", "Databasfel");
        strings.put("501_text", "Det finns redan en organisation med det h\u00E4r namnet. V\u00E4lj ett annat namn.");
        strings.put("501_title", "Organisationen finns redan");
        strings.put("502_text", "Det angivna namnet anv\u00E4nds redan. F\u00F6rs\u00F6k med ett annat namn.");
        strings.put("502_title", "Namnet anv\u00E4nds redan");
        strings.put("503_text",
                "Det angivna anv\u00E4ndarnamnet anv\u00E4nds redan. F\u00F6rs\u00F6k med ett annat anv\u00E4ndarnamn.");
        strings.put("503_title", "Anv\u00E4ndarnamnet anv\u00E4nds redan");
        strings.put("504_text", "Anv\u00E4ndaren finns redan.");
        strings.put("504_title", "Anv\u00E4ndaren finns redan.");
        strings.put("505_text",
                "Det f\u00F6rdefinierade konto som du f\u00F6rs\u00F6kte skapa finns redan. Det befintliga kontot m\u00E5ste tas bort innan du kan l\u00E4gga till ett nytt konto.");
        strings.put("505_title", "Det finns redan ett f\u00F6rdefinierat konto");
        strings.put("506_text", "Du har inte tillr\u00E4cklig beh\u00F6righet f\u00F6r att kunna utf\u00F6ra den h\u00E4r \u00E5tg\u00E4rden.");
        strings.put("506_title", "\u00C5tkomst nekad");
        strings.put("507_text",
                "Ditt konto \u00E4r inte l\u00E4ngre aktivt, var v\u00E4nlig att f\u00F6rnya ditt abonnemang p\u00E5 www.operator.example/epostdirekt.");
        strings.put("507_title", "Det g\u00E5r inte att logga in");
        strings.put("508_text",
                "Ditt abonnemang till\u00E5ter inte att du l\u00E4gger till fler konton. Du kan uppgradera ditt abonnemang p\u00E5 http://mail-portal.example.");
        strings.put("508_title", "Det g\u00E5r inte att logga in");
        strings.put("509_text", "Bes\u00F6k http://mail-portal.example f\u00F6r att abonnera p\u00E5 E-post Direkt.");
        strings.put("509_title", "Det g\u00E5r inte att logga in");
        strings.put("510_text", "SSL-anslutningen misslyckades eftersom en peer inte kunde verifieras");
        strings.put("510_title", "En SSL-peer kan inte verifieras.");
        strings.put("511_text", "Den URL som angavs tillh\u00F6r inte en giltig OWA-tj\u00E4nst. Kontrollera URL:en.");
        strings.put("511_title", "Ogiltig adress f\u00F6r tj\u00E4nst");
        strings.put("512_text",
                "Denna URL tillh\u00F6r en annan tj\u00E4nst, och du b\u00F6r anv\u00E4nda den tj\u00E4nsten ist\u00E4llet f\u00F6r OWA.");
        strings.put("512_title", "\u00C5tkomst nekad");
        // From here on, keys start with a scope segment. They are reached by lookupScoped(key,
        // scope), either as "<scope>.<key>" or as "<scope>.isp.<key>", and the "isp." form wins
        // when both exist.
        strings.put("aim.credentials_page.lb.user_name", "F\u00F6nstrets namn");
        strings.put("aim.isp.disclaimer.defaultbutton", "Acceptera");
        // Values can contain embedded "\n" line breaks, and these are returned unchanged.
        strings.put("aim.isp.disclaimer.text",
                "Villkor f\u00F6r AOL Mobile: Genom att anv\u00E4nda AOL Mobile godk\u00E4nner du elektroniskt villkoren f\u00F6r anv\u00E4ndning av AOL Mobile som anges p\u00E5 \nhttp://wap.aol.com/portal/jsp/term.jsp \noch v\u00E5r sekretesspolicy p\u00E5 \nhttp://wap.aol.com/portal/jsp/privacypolicy.jsp \n Vi tillhandah\u00E5ller AOL Mobile i befintligt skick. Vi debiterar inget f\u00F6r att du anv\u00E4nder AOL Mobile, men standardavgifter f\u00F6r \u00F6verf\u00F6ring av textmeddelanden och data kan till\u00E4mpas. Kontrollera ditt avtal ang\u00E5ende tr\u00E5dl\u00F6s \u00F6verf\u00F6ring. AOL Mobiles villkor f\u00F6r anv\u00E4ndning och sekretesspolicy finns p\u00E5 \nhttp://mobile.aol.com/tos.");
        strings.put("aim.isp.disclaimer.textcancel", "Acc. inte");
        strings.put("aim.isp.disclaimer.textok", "Acceptera");
        // Folder names sit under "<scope>.isp.folder.*". lookupScoped("folder.drafts", scope)
        // finds them through the "isp." insertion, because "<scope>.folder.drafts" does not exist.
        strings.put("aim.isp.folder.drafts", "Utkast");
        strings.put("aim.isp.folder.inbox", "Inkorg");
        strings.put("aim.isp.folder.outbox", "Utkorg");
        strings.put("aim.isp.folder.saved", "Sparad e-post");
        strings.put("aim.isp.folder.sent", "Skickade");
        strings.put("aim.isp.folder.spam", "Skr\u00E4ppost");
        strings.put("aim.isp.folder.trash", "Papperskorg");
        strings.put("aim.isp.menu.compose", "Skriv nytt");
        strings.put("aim.isp.menu.receive", "Ta emot e-post");
        strings.put("aim.isp.menu.send", "Skicka e-post");
        // Numeric-looking settings are stored as strings. Callers receive them as text and must
        // parse them themselves; lookupOrDefault lets a caller supply a fallback for scopes that
        // lack the entry.
        strings.put("aim.isp.save.password.on.device", "0");
        // These keys carry "mail." rather than "isp.". They are matched by asking for
        // "mail.folder.*" under the scope, which hits "<scope>.mail.folder.*" directly, while the
        // "isp." variant of that key does not exist.
        strings.put("aim.mail.folder.drafts", "Utkast");
        strings.put("aim.mail.folder.inbox", "Inkorg");
        strings.put("aim.mail.folder.outbox", "Utkorg");
        strings.put("aim.mail.folder.saved", "Sparad e-post");
        strings.put("aim.mail.folder.sent", "Skickade");
        strings.put("aim.mail.folder.spam", "Skr\u00E4ppost");
        strings.put("aim.mail.folder.trash", "Papperskorg");
        strings.put("aim.mail.inbox.background.white", "sant");
        strings.put("aim.mail.save.prompt",
                "En kopia av ditt e-postmeddelande har sparats, men endast i den h\u00E4r enheten.");
        // This is a string value. A scope without this key gets the missing marker from
        // lookupScoped, or the caller's default through lookupOrDefault.
        strings.put("aim.sync.idle.timeout.value", "240");
        strings.put("aol.credentials_page.lb.user_name", "F\u00F6nstrets namn");
        strings.put("aol.isp.disclaimer.defaultbutton", "Acceptera");
        strings.put("aol.isp.disclaimer.text",
                "Villkor f\u00F6r AOL Mobile: Genom att anv\u00E4nda AOL Mobile godk\u00E4nner du elektroniskt villkoren f\u00F6r anv\u00E4ndning av AOL Mobile som anges p\u00E5 \nhttp://wap.aol.com/portal/jsp/term.jsp \noch v\u00E5r sekretesspolicy p\u00E5 \nhttp://wap.aol.com/portal/jsp/privacypolicy.jsp \n Vi tillhandah\u00E5ller AOL Mobile i befintligt skick. Vi debiterar inget f\u00F6r att du anv\u00E4nder AOL Mobile, men standardavgifter f\u00F6r \u00F6verf\u00F6ring av textmeddelanden och data kan till\u00E4mpas. Kontrollera ditt avtal ang\u00E5ende tr\u00E5dl\u00F6s \u00F6verf\u00F6ring. AOL Mobiles villkor f\u00F6r anv\u00E4ndning och sekretesspolicy finns p\u00E5 \nhttp://mobile.aol.com/tos.");
        strings.put("aol.isp.disclaimer.textcancel", "Acc. inte");
        strings.put("aol.isp.disclaimer.textok", "Acceptera");
        strings.put("aol.isp.folder.deleted", "Borttaget");
        strings.put("aol.isp.folder.drafts", "Utkast");
        strings.put("aol.isp.folder.inbox", "Inkorg");
        strings.put("aol.isp.folder.outbox", "Utkorg");
        strings.put("aol.isp.folder.saved", "Sparad e-post");
        strings.put("aol.isp.folder.sent", "Skickad e-post");
        strings.put("aol.isp.folder.spam", "Skr\u00E4ppost");
        strings.put("aol.isp.menu.compose", "Skriv");
        strings.put("aol.isp.menu.mark_unread", "Beh\u00E5ll som ny");
        strings.put("aol.isp.menu.receive", "Ta emot e-post");
        strings.put("aol.isp.menu.send", "Skicka e-post");
        strings.put("aol.isp.save.password.on.device", "0");
        // This differs from the "isp.folder.deleted" value under the same scope. The value a
        // caller gets depends only on whether it asks for "folder.deleted" or
        // "mail.folder.deleted".
        strings.put("aol.mail.folder.deleted", "Senast borttagna");
        strings.put("aol.mail.folder.drafts", "Utkast");
        strings.put("aol.mail.folder.inbox", "Inkorg");
        strings.put("aol.mail.folder.outbox", "Utkorg");
        strings.put("aol.mail.folder.saved", "Sparad e-post");
        strings.put("aol.mail.folder.sent", "Skickad e-post");
        strings.put("aol.mail.folder.spam", "Skr\u00E4ppost");
        strings.put("aol.mail.inbox.background.white", "sant");
        strings.put("aol.mail.save.prompt",
                "En kopia av ditt e-postmeddelande har sparats, men endast i den h\u00E4r enheten.");
        strings.put("aol.settings.mail.signature",
                "--- Skickat med Exempel Mobil E-post Direkt \u2013 den nya generationen av mobila meddelandetj\u00E4nster");
        strings.put("aol.sync.idle.timeout.value", "240");
        // Only some scopes define credentials_page keys. For any other scope, the plain-key
        // fallback also misses, because no unscoped credentials_page entries exist.
        strings.put("cox.credentials_page.empty_multiserver_service", "V\u00E4lj l\u00E4ge.");
        strings.put("cox.credentials_page.lb.user_name", "E-post-ID f\u00F6r Cox");
        strings.put("cox.credentials_page.server_selection_text", "V\u00E4lj l\u00E4ge");
        // This is stored as a string like the other settings. Different scopes hold different
        // values under the same key.
        strings.put("cox.credentials_page.type", "2");
        strings.put("cox.isp.folder.drafts", "Utkast");
        strings.put("cox.isp.folder.inbox", "Inkorg");
        strings.put("cox.isp.folder.outbox", "Utkorg");
        strings.put("cox.isp.folder.sent", "Skickade");
        strings.put("cox.isp.save.password.on.device", "0");
        strings.put("gmail.credentials_page.lb.user_name", "Anv\u00E4ndarnamn");
        strings.put("gmail.isp.disclaimer.defaultbutton", "Acceptera");
        strings.put("gmail.isp.disclaimer.textcancel", "Acc. inte");
        strings.put("gmail.isp.disclaimer.textok", "Acceptera");
        strings.put("gmail.isp.folder.drafts", "Utkast");
        strings.put("gmail.isp.folder.inbox", "Inkorg");
        strings.put("gmail.isp.folder.outbox", "Utkorg");
        strings.put("gmail.isp.folder.sent", "Skickade");
        // This is a per-scope limit stored as text. Only scopes that define it return a value; the
        // rest return the missing marker.
        strings.put("gmail.isp.mail.sync_maxdays_limit", "30");
        strings.put("gmail.isp.save.password.on.device", "0");
        strings.put("gmail.settings.mail.signature",
                "--- Skickat med Exempel Mobil E-post Direkt \u2013 den nya generationen av mobila meddelandetj\u00E4nster");
        // Icon entries map "icon_<name>.png" to decimal id strings for iconId. A value that is not
        // a decimal integer makes iconId fall back to the generic icon.
        strings.put("icon_aInfo.png", "2");
        strings.put("icon_access_control.png", "0");
        strings.put("icon_addAcct.png", "1");
        strings.put("icon_attachment-col.png", "3");
        strings.put("icon_brand.png", "4");
        strings.put("icon_calendar.png", "5");
        strings.put("icon_contact.png", "6");
        strings.put("icon_contacts.png", "7");
        strings.put("icon_days.png", "8");
        strings.put("icon_email.png", "9");
        strings.put("icon_email_read.png", "10");
        strings.put("icon_email_unread.png", "11");
        strings.put("icon_error.png", "12");
        strings.put("icon_folder-draft.png", "13");
        strings.put("icon_folder-inbox.png", "14");
        strings.put("icon_folder-outbox.png", "15");
        strings.put("icon_folder-sent.png", "16");
        strings.put("icon_folder.png", "17");
        strings.put("icon_forwarded.png", "18");
        strings.put("icon_general_kansas.png", "19");
        // iconId resolves every unknown or non-numeric icon name through this entry, so it has to
        // stay present and hold a decimal value.
        strings.put("icon_generic_isp.png", "20");
        strings.put("icon_gmail.png", "21");
        strings.put("icon_imapisp1.png", "22");
        strings.put("icon_imapisp2.png", "23");
        strings.put("icon_importance_high.png", "24");
        strings.put("icon_importance_low.png", "25");
        strings.put("icon_inSync.png", "26");
        strings.put("icon_meeting_accepted.png", "27");
        strings.put("icon_meeting_canceled.png", "28");
        strings.put("icon_meeting_request.png", "29");
        strings.put("icon_meeting_tentative.png", "30");
        strings.put("icon_msn.png", "31");
        strings.put("icon_newmail.png", "32");
        strings.put("icon_next.png", "33");
        strings.put("icon_notPushing.png", "34");
        strings.put("icon_paused.png", "35");
        strings.put("icon_phone.png", "36");
        strings.put("icon_push.png", "37");
        strings.put("icon_receiving.png", "38");
        strings.put("icon_removeAcct.png", "39");
        strings.put("icon_reply.png", "40");
        strings.put("icon_reply_and_forward.png", "41");
        strings.put("icon_search.png", "42");
        strings.put("icon_settings.png", "43");
        strings.put("icon_terra.png", "44");
        strings.put("icon_work.png", "45");
        strings.put("msn.credentials_page.lb.user_name", "E-postadress");
        strings.put("msn.credentials_page.server_selection_text", "V\u00E4lj tj\u00E4nst");
        strings.put("msn.credentials_page.type", "0");
        // URL values are plain strings, returned like any other entry. Nothing in this class
        // inserts them into the disclaimer text.
        strings.put("msn.isp.disclaimer.default.privacy_url", "http://privacy.microsoft.com/en-us/fullnotice.aspx");
        strings.put("msn.isp.disclaimer.default.tou_url", "http://tou.live.com/en-us/default.aspx");
        strings.put("msn.isp.disclaimer.defaultbutton", "Acceptera");
        // The value is returned exactly as stored, including its {0} and {1} placeholders. This
        // class does no language selection and no formatting.
        strings.put(
                "msn.isp.disclaimer.text",
                "In addition to the agreement you have with network operator and the provisions contained in network operator's privacy policy, your use of Windows Live is subject to the Windows Live Terms of Use located at {0} and the Windows Live Privacy Statement located at {1}. By pressing the 'Accept' key below, you hereby accept such Windows Live Terms of Use and Privacy Statement and acknowledge that you are aware of and have had an opportunity to fully review them at the URLs referenced above.");
        strings.put("msn.isp.disclaimer.textcancel", "Acc. inte");
        strings.put("msn.isp.disclaimer.textok", "Acceptera");
        strings.put("msn.isp.folder.deleted", "Borttaget");
        strings.put("msn.isp.folder.drafts", "Utkast");
        strings.put("msn.isp.folder.inbox", "Inkorg");
        strings.put("msn.isp.folder.outbox", "Utkorg");
        strings.put("msn.isp.folder.saved", "Sparad e-post");
        strings.put("msn.isp.folder.sent", "Skickade");
        strings.put("msn.isp.mail.sync_max_messages", "50");
        // The value under this key differs between scopes. Each scope's own entry decides the
        // result, because lookupScoped never mixes values across scopes.
        strings.put("msn.isp.save.password.on.device", "1");
        strings.put("msn.settings.mail.signature",
                "--- Skickat med Exempel Mobil E-post Direkt \u2013 den nya generationen av mobila meddelandetj\u00E4nster");
        // This scope defines only "isp." settings. For any other key, the scoped lookup falls back
        // to the plain key, which these settings do not have.
        strings.put("owa.isp.mail.sync_max_messages", "100");
        strings.put("owa.isp.save.password.on.device", "0");
        strings.put("rr.credentials_page.lb.user_name", "Anv\u00E4ndarnamn");
        strings.put("rr.credentials_page.server_selection_text", "Ange din e-postadress");
        strings.put("rr.credentials_page.type", "1");
        strings.put("rr.isp.folder.drafts", "Utkast");
        strings.put("rr.isp.folder.inbox", "Inkorg");
        strings.put("rr.isp.folder.outbox", "Utkorg");
        strings.put("rr.isp.folder.sent", "Skickade");
        strings.put("rr.isp.save.password.on.device", "0");
        strings.put("terra.credentials_page.lb.user_name", "E-post");
        // Button and disclaimer texts vary by scope under the same key names. Callers pick one by
        // scope, not by key.
        strings.put("terra.isp.disclaimer.defaultbutton", "OK");
        strings.put(
                "terra.isp.disclaimer.text",
                "Du kan komma \u00E5t din Terra-tj\u00E4nst om Terra-administrat\u00F6ren har gett dig tillg\u00E5ng till den. Du beh\u00F6ver d\u00E4refter ange den e-postadress och det l\u00F6senord som \u00E4r kopplade till tj\u00E4nsten.");
        strings.put("terra.isp.disclaimer.textcancel", "Avbryt");
        strings.put("terra.isp.disclaimer.textok", "OK");
        strings.put("terra.isp.folder.drafts", "Utkast");
        strings.put("terra.isp.folder.inbox", "Inkorg");
        strings.put("terra.isp.folder.outbox", "Utkorg");
        strings.put("terra.isp.folder.sent", "Skickade");
        strings.put("terra.isp.save.password.on.device", "0");
        strings.put("terra.settings.mail.signature",
                "--- Skickat med Exempel Mobil E-post Direkt \u2013 den nya generationen av mobila meddelandetj\u00E4nster");
        // This scope has only "isp." entries, so lookupScoped(key, "work") resolves either through
        // "work.isp.<key>" or through the plain key.
        strings.put("work.isp.folder.drafts", "Utkast");
        strings.put("work.isp.folder.inbox", "Inkorg");
        strings.put("work.isp.folder.outbox", "Utkorg");
        strings.put("work.isp.folder.sent", "Skickade");
        strings.put("work.isp.save.password.on.device", "0");
        strings.put("yahoo.credentials_page.lb.user_name", "Yahoo!-ID");
        strings.put("yahoo.isp.folder.drafts", "Utkast");
        strings.put("yahoo.isp.folder.inbox", "Inkorg");
        strings.put("yahoo.isp.folder.outbox", "Utkorg");
        strings.put("yahoo.isp.folder.sent", "Skickade");
        strings.put("yahoo.isp.save.password.on.device", "0");
        // This is the last entry. When populate returns, the table is complete and loaded is
        // already true, so later lookups skip the fill until clear is called.
        strings.put("yahoo.settings.mail.signature",
                "--- Skickat med Exempel Mobil E-post Direkt \u2013 den nya generationen av mobila meddelandetj\u00E4nster");
    }
}
