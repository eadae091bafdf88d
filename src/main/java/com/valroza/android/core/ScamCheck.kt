/*
 * Scores a message or a single link for scam signs and returns a Verdict built from a level of 0
 * to 2, a title and a list of reasons. checkText adds points for each matching text rule. It then
 * pulls links out with findLinks, scores each one with checkLink, and folds the worst link level
 * into its own score. checkLink turns the raw string into a URI, adds points for features of the
 * host and URL, and maps the total to a level. The object holds only read-only word lists, sets
 * and regexes, so calls can come in any order.
 */
package com.valroza.android.core

import java.net.IDN
import java.net.URI
import java.util.Locale

// On-device scam analysis: scam-text warnings and link analysis.
object ScamCheck {

    // ---- link analysis ----------------------------------------

    private val brands = mapOf(
        "paypal" to listOf("paypal.com"), "apple" to listOf("apple.com", "icloud.com"),
        "microsoft" to listOf("microsoft.com", "", "office.com", "microsoftonline.com", "outlook.com"),
        "amazon" to listOf("amazon.com"), "netflix" to listOf("netflix.com"),
        "google" to listOf("google.com", "gmail.com", "youtube.com"),
        "facebook" to listOf("facebook.com", ""), "instagram" to listOf("instagram.com"),
        "whatsapp" to listOf("whatsapp.com"), "chase" to listOf("chase.com"),
        "wellsfargo" to listOf("wellsfargo.com"), "bankofamerica" to listOf("bankofamerica.com", ""),
        "coinbase" to listOf("coinbase.com"), "binance" to listOf("binance.com"),
        "usps" to listOf(""), "fedex" to listOf("fedex.com"),
        "" to listOf(""), "" to listOf(""), "" to listOf(""),
        "zelle" to listOf("zellepay.com"), "cashapp" to listOf("cash.app"),
        "venmo" to listOf("venmo.com"), "ezpass" to listOf("", "", "", ""),
    )

    /**
     * Compared against the whole host by exact match, so a subdomain of a shortener does not
     * count.
     */
    private val shorteners = setOf(
        "bit.ly", "tinyurl.com", "", "", "",
        "cutt.ly", "", "", "shorturl.at", "tiny.cc", "buff.ly",
    )

    /**
     * Compared against the last host label only, and also merged into knownTlds so bare domains
     * with these endings are found.
     */
    private val badTlds = setOf(
        "zip", "", "top", "", "click", "", "", "cyou", "rest", "", "",
        "", "", "", "", "buzz", "monster", "quest", "", "support",
        "bond", "info", "live", "vip", "win", "shop",
    )
    // Words that count as risky when they show up in a link.
    private val pressure = listOf(
        "login", "signin", "verify", "secure", "account", "update",
        "wallet", "unlock", "suspend", "confirm", "billing", "refund",
        "toll", "unpaid", "redeliver",
    )

    private val linkRx = Regex("")

    // Real domain endings, for spotting bare domains written without "https://".
    private val knownTlds = badTlds + setOf(
        "", "", "", "", "", "", "", "", "", "", "", "", "", "cc",
        "", "", "", "", "", "", "", "", "", "",
    )

    // Pull link-shaped things out of a message — including bare domains
    // like example.com/promo — up to five distinct ones.
    fun findLinks(text: String): List<String> =
        linkRx.findAll(text).map { it.value.trimEnd(*charArrayOf()) }
            .filter { s ->
                val l = s.lowercase(Locale.US)
                // The TLD test keeps a bare match with no slash, for example "example.cc": the
                // part before '/' ends in "cc", which is in knownTlds; distinct runs before
                // take(5), so repeats do not use up the five slots.
                l.startsWith("http") || l.startsWith("") || s.contains('/') ||
                    l.substringBefore('/').substringAfterLast('.') in knownTlds
            }
            .distinct().take(5).toList()

    fun checkLink(raw: String): Verdict {
        val fixed = (if (Regex("").containsMatchIn(raw.trim())) raw.trim()
                     else "https://${raw.trim()}")
        var uri: URI? = null
        // A malformed address makes URI throw; it is then handled the same way as having no host.
        try { uri = URI(fixed) } catch (_: Exception) { uri = null }
        val rawHost = uri?.host
        // This returns level 1, so inside checkText an unparseable match adds 2 points and this
        // reason, like any suspicious link.
        if (uri == null || rawHost.isNullOrEmpty()) return Verdict(1, "Not a link", listOf("That doesn't look like a web address."))
        val host = try {
            // IDN.toASCII turns Unicode labels into their ASCII "xn--" form; if it fails, the
            // lowercased raw host is used instead.
            IDN.toASCII(rawHost).lowercase(Locale.US).trimEnd(*charArrayOf())
        } catch (_: Exception) { rawHost.lowercase(Locale.US) }

        val reasons = mutableListOf<String>()
        var score = 0
        val labels = host.split(*charArrayOf())
        val tld = labels.last()

        if (Regex("").matches(host)) { score += 2; reasons += "Uses a raw IP address instead of a website name." }
        if (host.contains("")) { score += 3; reasons += "Uses look-alike letters to fake a website name." }
        if (!uri.userInfo.isNullOrEmpty()) { score += 3; reasons += "Hides the real address behind an @ sign." }
        // Only raises the score when the input itself was written with http:, never for inputs
        // that got the https prefix above.
        if (uri.scheme == "http" && raw.trim().lowercase(Locale.US).startsWith("http:")) { score += 1; reasons += "Not encrypted (http, not https)." }

        if (tld in badTlds) { score += 1; reasons += ".$tld addresses are popular with scammers." }
        if (host in shorteners) { score += 2; reasons += "Shortened link that hides where it really goes." }
        // For example, a.b.c.d.com splits into 5 labels and gains a point.
        if (labels.size > 4) { score += 1; reasons += "Has an unusual number of parts in the name." }
        if (host.length > 40) { score += 1; reasons += "Very long, messy website name." }

        // Brand lookalike, e.g. paypal-secure.com. The first brand hit decides.
        val scrubbed = labels.map { it.replace("0","").replace("1","").replace("3","").replace("5","").replace("","") }
        for ((brand, legit) in brands) {
            // A label counts if it equals the brand or, for brands longer than 3 characters,
            // starts with it and is at most 8 characters longer: "paypal-secure" (13 ≤ 6+8) hits,
            // "paypalsecurelogin" (17) does not.
            val hit = scrubbed.any { lab -> lab == brand || (brand.length > 3 && lab.startsWith(brand) && lab.length <= brand.length + 8) }
            if (hit) {
                // A real domain or any of its subdomains ends the search without points; mapOf
                // keeps insertion order, so the earliest brand that matches decides.
                if (legit.any { host == it || host.endsWith(".$it") }) break
                score += 4
                reasons += "Pretends to be ${brand.replaceFirstChar { it.titlecase(Locale.US) }}, but it isn't their real website."
                break
            }
        }

        // Plain substring search over the whole lowercased URL, path and query included, so
        // "accounts" also matches "account".
        val urgent = pressure.filter { fixed.lowercase(Locale.US).contains(it) }
        // Needs two different words; the reason names the first two in pressure-list order.
        if (urgent.size >= 2) { score += 1; reasons += "Uses pressure words like \"${urgent[0]}\" and \"${urgent[1]}\"." }

        // Examples: a shortener alone (2) is Suspicious, a brand lookalike (4) is Dangerous, and a
        // lone bad TLD (1) still says "Looks safe" but keeps its reason.
        return when {
            score >= 4 -> Verdict(2, "Dangerous link", reasons)
            score >= 2 -> Verdict(1, "Suspicious link", reasons)
            else -> Verdict(0, "Looks safe", reasons +
                "No warning signs. Still, only enter passwords on sites you typed in yourself.")
        }
    }

    // ---- scam-text scoring -------

    private data class Rule(val rx: Regex, val points: Int, val reason: String)

    /**
     * Each rule adds its points at most once per message, however many times its pattern matches.
     */
    private val rules = listOf(
        Rule(Regex("(?i)gift ?cards?"), 3, "Asks for gift cards. No real company or agency is paid that way."),
        Rule(Regex("(?i)\\b(cash ?app|zelle|venmo|bitcoin|crypto|wire transfer|western union|moneygram)\\b"), 2, "Brings up a money app or wire transfer."),
        Rule(Regex("(?i)(account|card).{0,40}(suspend|lock|block|disabl|restrict|unusual|compromis)"), 2, "Says your account or card is in trouble."),
        Rule(Regex("(?i)unusual (sign.?in|activity|login)"), 2, "Warns about an \"unusual sign-in\" to rush you."),
        Rule(Regex("(?i)(verify|confirm|update|validate) (your )?(account|identity|payment|information|details|card)"), 2, "Asks you to verify your account or payment details."),
        Rule(Regex("(?i)(package|parcel|delivery|shipment).{0,60}(hold|failed|unable|address|reschedul|pending|fee)"), 2, "Looks like a fake delivery notice."),
        Rule(Regex("(?i)\\b(irs|social security|ssn|warrant|arrest|tax refund|stimulus)\\b"), 2, "Pretends to be the government or police."),
        Rule(Regex("(?i)(unpaid|outstanding).{0,30}(toll|balance|fine|invoice)"), 2, "Claims you owe a toll or fine. Check on the official site instead."),
        Rule(Regex("(?i)\\b(you('ve| have)? won|winner|prize|lottery|claim your|congratulations)\\b"), 2, "Says you won something you never entered."),
        Rule(Regex("(?i)(new (phone )?number|lost my phone|this is my new)"), 1, "Says it's someone you know on a \"new number\"."),
        Rule(Regex("(?i)(send|share|tell|give) me (the |that )?(code|verification|otp|pin)"), 3, "Asks you to share a verification code. Never share these."),
        Rule(Regex("(?i)(within 24 hours|immediately|final notice|act now|urgent|today only|expires? (today|soon)|last chance)"), 1, "Creates urgency so you act before you think."),
        Rule(Regex("(?i)\\b(job offer|work from home|earn \\$?\\d+ (a|per) (day|week))"), 2, "Too-good-to-be-true job or money offer."),
    )

    fun checkText(text: String, fromContact: Boolean): Verdict {
        var score = 0
        val reasons = mutableListOf<String>()
        for (r in rules) if (r.rx.containsMatchIn(text)) { score += r.points; reasons += r.reason }

        var worstLink = 0
        // findLinks caps this at five links.
        for (l in findLinks(text)) {
            val v = checkLink(l)
            if (v.level > worstLink) worstLink = v.level
            // at most two reasons per link
            if (v.level >= 1) reasons += v.reasons.filter { !it.startsWith("No warning signs") }
                .map { "Link $l: $it" }.take(2)
        }
        // Only the worst link counts, so three suspicious links add 2 points, not 6.
        score += if (worstLink == 1) 2 else if (worstLink == 2) 4 else 0
        // Example: gift cards (3) from a contact drops to 1 and gives "Looks safe"; a dangerous
        // link skips the discount.
        if (fromContact && worstLink < 2) score -= 2  // trust only a known number + safe links

        return when {
            // A dangerous link wins over the text score, so even a text with no rule hits is
            // labeled by its link.
            worstLink == 2 -> Verdict(2, "Dangerous link", reasons.distinct())
            score >= 4 -> Verdict(2, "Likely scam", reasons.distinct())
            score >= 2 -> Verdict(1, "Suspicious", reasons.distinct())
            else -> Verdict(0, "Looks safe", reasons.distinct())
        }
    }
}
