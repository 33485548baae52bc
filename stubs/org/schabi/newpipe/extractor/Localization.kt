// Stand-in for NewPipe Extractor, not served here: the members MoodMusic uses.
package org.schabi.newpipe.extractor.localization

class Localization(languageCode: String, countryCode: String)

class ContentCountry(countryCode: String)
