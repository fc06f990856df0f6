/*
 * Wraps a namespace-aware XmlPullParser over an input string; subclasses read it through
 * basePullParser to build a T in parse and call logFinished when done.
 */
package com.pelvaro.authmanagerlite.data.xml

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import org.koin.core.inject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import java.io.StringReader

/**
 * One parser per input string; basePullParser is that same instance.
 */
abstract class BaseXmlParser<out T : Any> constructor(input: String) : AMLKoinComponent {
    private val factory = XmlPullParserFactory.newInstance()
    private val logger by inject<ILogger>()

    private val parser: XmlPullParser

    /**
     * Setup runs at construction, so the input is bound before any subclass code reads
     * basePullParser.
     */
    init {
        factory.isNamespaceAware = true
        parser = factory.newPullParser()
        parser.setInput(StringReader(input))
    }

    protected fun logFinished(tag: String) {
        logger.logInfo(tag, "Parsing finished...")
    }

    protected val basePullParser: XmlPullParser
        get() = parser

    abstract fun parse(): T
}
