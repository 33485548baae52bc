// Stand-in for NewPipe Extractor, not served here: the members MoodMusic uses.
package org.schabi.newpipe.extractor.exceptions

class ExtractionException(message: String) : Exception(message)
