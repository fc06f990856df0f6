/*
 * Base for parsers that read an XML string. The constructor creates a namespace-aware
 * XmlPullParser over the whole input, and each subclass implements parse by walking
 * xmlResponseParser to build its result, logging through the lazily injected logger.
 */
package com.pelvaro.workspace.helper.discovery

import com.pelvaro.workspace.helper.WHKoinComponent
import com.pelvaro.workspace.helper.common.ILogger

import java.io.StringReader

import org.koin.core.inject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

abstract class XmlDocumentParser<T>(input: String) : WHKoinComponent{
    protected val logger: ILogger by inject()
    private val parserFactory: XmlPullParserFactory = XmlPullParserFactory.newInstance()
    protected val xmlResponseParser: XmlPullParser

    init {
        parserFactory.isNamespaceAware = true
        xmlResponseParser = parserFactory.newPullParser()
        xmlResponseParser.setInput(StringReader(input))
    }

    abstract fun parse(): T
}
