/*
 * Drives HTML documents for one viewport. init builds a single document, its CSS manager and
 * layout, an object pool and a view, using a factory class chosen by the source type. clear resets
 * them for each new load. parse stores the HTTP headers and lexes the stream into the document;
 * finalize_parsing then handles framesets, margins, fragment anchors and meta refresh, and sends
 * the load event. Text from document.write goes through do_document_write and do_document_close,
 * which either feed the lexer of the load in progress or start a new one. DOM events reach inline
 * handler attributes through getEventHandlerAttr and evalScriptHandlerListeners, which share one
 * globalEvent object with scripts, and the window-slot methods serve "event", "Option" and body
 * handler names.
 */
package ice.pilots.html4;

import com.dassault_systemes.catweb.tools.browser.BrowserServices;

import ice.storm.ContentLoader;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Pilot;
import ice.storm.PilotContext;
import ice.storm.Scripter;
import ice.storm.StormPrinter;
import ice.storm.Viewport;
import ice.util.alg.HashArray;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventListener;

/**
 * This is the pilot that decodes the HTML source and sends event to the view.
 */
public class ThePilot extends Pilot {

    /**
     *  The only DDocument instance for this pilot.
     */
    private DDocument doc;

    /**
     *  The view the pilot is controlling.
     */
    private TheView theView;

    /**
     * The CSS manager for all the stylesheets within the document.
     */
    private CSSManager cssManager;
    /**
     * Layout built in init for the factory's media; scrolling, sizes, selection and anchor
     * positions all delegate to it. Its listener may be null, and the scroll and dimension methods
     * check for that before using it.
     */
    private CSSLayout cssLayout;
    /**
     * Created in init from the document, the factory and this pilot, and shared with any print
     * layout from createPrinter; clear and dispose empty it.
     */
    ObjectPool objectPool;

    // ComponentFactory that is loaded at invocation time
    private ComponentFactory componentFactory;

    // The default encoding
    private String defaultEncoding = null;
    /**
     * Encoding of the current load. clear sets it to defaultEncoding and then to any charset found
     * in the source type, and parse gives it to the document and the lexer before reading.
     */
    private String encoding = null;

    /**
     * Flat lists of alternating event type and listener, e.g. ["click", l1, "load", l2]; bubbling
     * pairs go in domPListeners and capturing pairs in domPCapturers. Each stays null until the
     * first listener of its kind is added.
     */
    private Vector domPListeners;
    private Vector domPCapturers;

    // Started when the document has a <meta http-equiv="refresh"> element
    Thread waitForHttpRefresh = null;

    /**
     * Single event object that scripts see as window.event. preProcessScriptEvent copies each
     * dispatched event into it and postProcessScriptEvent copies its cancel flags back, so all
     * handler runs share this one object.
     */
    DOMUIEvent globalEvent = new DOMUIEvent("click");

    /**
     * sendBodyLoadEvent tests and sets this flag, so the load event fires at most once for each
     * parse.
     */
    boolean bodyOnloadSent = true;

    /**
     * Builds the objects in dependency order: the document first, then the pool, which needs the
     * document and the factory. Next come the CSS manager bound to the document, the layout for
     * the factory's media fed by the pool, and last the view over the document and layout.
     */
    public void init(ice.storm.PilotContext pc, String sourceType) {
        super.init(pc, sourceType);

        // The factory class comes from the source type: "xyz" loads
        // "ice.pilots.html4.xyz.TheFactory". A failure here is printed, and the default encoding
        // property is then not read either, since both share the try.
        String cn = "ice.pilots.html4." + sourceType + ".TheFactory";
        try {
            componentFactory = (ComponentFactory) Class.forName(cn).newInstance();
            defaultEncoding = BrowserServices.get().getSystemProperty("ice.pilots.html4.defaultEncoding");
        } catch (Exception e) {
            e.printStackTrace();
        }

        doc = DOM.getInstance().createDDocument(true);
        doc.setPilot(this);
        objectPool = new ObjectPool(doc, componentFactory, this);

        cssManager = createCSSManager();
        cssManager.setDocument(doc);
        cssLayout = cssManager.createCSSLayout(componentFactory.getMedia());
        cssLayout.setObjectPool(objectPool);

        theView = new TheView(doc, cssLayout);
    }

    /**
     * Releases the factory, view, layout, pool and document, then sets every reference to null,
     * including the persistent listener lists and the stored body handlers. After this, methods
     * that use these fields find them null until init runs again.
     */
    public void dispose() {
        waitForHttpRefresh = null;
        domPListeners = domPCapturers = null;

        componentFactory.dispose();
        theView.dispose();
        cssLayout.clear();
        objectPool.clear();
        cssLayout.dispose();
        doc.dispose();

        componentFactory = null;
        theView = null;
        cssLayout = null;
        cssManager = null;
        objectPool = null;
        doc = null;
        tmpBodyEventHandlers = null;

        super.dispose();
    }

    /**
     * Clears static state shared by all pilots: the font cache, the float manager pool and
     * CSSManager's static data. No pilot's own fields are touched.
     */
    public static void unload() {
        FontCache.clear();
        FloatManager.clearPool();
        CSSManager.unload();
    }

    /*
     * Hook for subclasses that use a different CSS manager.
     */
    protected CSSManager createCSSManager() {
        return new CSSManager();
    }

    /**
     * The layout listener fills in p. With no listener, p comes back exactly as passed.
     */
    public Point getScrollPosition(Point p) {
        if (cssLayout.listener != null) {
            return cssLayout.listener.getScrollPosition(p);
        }
        return p;
    }

    /**
     * Does nothing when the layout has no listener, so a scroll request made before a view exists
     * is lost.
     */
    public void setScrollPosition(int x, int y) {
        if (cssLayout.listener != null) {
            cssLayout.listener.setScrollPosition(x, y);
        }
    }

    /*
     * Returns the size of the document
     */
    public Dimension getDocumentDimension(Dimension d) {
        // Width and height are the layout's full document size, which is not the visible area
        // given by getViewDimension.
        d.width = cssLayout.getWidth();
        d.height = cssLayout.getHeight();
        return d;
    }

    /**
     * Visible area from the layout listener; without a listener d is returned unchanged.
     */
    public Dimension getViewDimension(Dimension d) {
        if (cssLayout.listener != null) {
            return cssLayout.listener.getViewDimension(d);
        }
        return d;
    }

    /**
     *  Set the default encoding to use.
     */
    public void setEncoding(String enc) {
        // Changes only the fallback: the current load's encoding takes this value at the next
        // clear, and createComponent may overwrite it with the viewport's encoding property.
        defaultEncoding = enc;
    }

    /**
     * @return Returns the default encoding.
     */
    public String getEncoding() {
        return defaultEncoding;
    }

    /**
     *    Return a named piece of information about this document
     *    as it was delivered via the HTTP protocol.
     */
    public String getPageInfo(String var) {
        // parse stores header names lower-cased under this prefix, so var must be lower case:
        // "content-type" finds a Content-Type header, "Content-Type" does not.
        return doc.getHttpProperty("_http_" + var);
    }

    /*
     * Returns the component where rendering occurs.
     */
    private Component docView;

    /**
     * Null until createComponent has run.
     */
    public Component getComponent() {
        return docView;
    }

    /**
     * Reads the viewport's scrolling property without regard to case: "yes" gives 1, "no" gives 2,
     * and anything else or no value leaves 0. An encoding property replaces defaultEncoding. The
     * factory is prepared with the document and layout before it creates the view component.
     */
    public Component createComponent() {
        // 0 = default, 1 = always scroll, 2 = never scroll
        int scrollPolicy = 0;

        PilotContext pc = context;
        if (pc != null) {
            String attr = (String) pc.getViewportProperty("scrolling");
            if (attr != null) {
                if (attr.equalsIgnoreCase("yes")) {
                    scrollPolicy = 1;
                } else if (attr.equalsIgnoreCase("no")) {
                    scrollPolicy = 2;
                }
            }

            attr = (String) pc.getViewportProperty("encoding");
            if (attr != null) {
                defaultEncoding = attr;
            }
        }

        componentFactory.prepareFactory(doc, cssLayout);
        docView = componentFactory.createDocView(this, scrollPolicy);
        return docView;
    }

    /*
     * Creates a new StormPrinter that prints the document as it is right now.
     */
    public StormPrinter createPrinter() {
        // A second layout for print media from the same CSS manager, sharing the object pool with
        // the screen layout. The result is cast to StormPrinter, so the manager's layout objects
        // must also implement that type.
        CSSLayout printer = cssManager.createCSSLayout("print");
        if (printer != null) {
            printer.setObjectPool(objectPool);
        }
        return (StormPrinter) printer;
    }

    /*
     * Returns the URL that was successfully retrieved.
     */
    public URL getCurrentLocationURL() {
        return currentLocation;
    }

    /**
     * Returns the base URL of the document
     */
    public URL getBaseLocation() {
        return doc.getBaseURL();
    }

    /**
     *  Scroll to a named anchor.
     */
    public void gotoRef(String ref) {
        if (ref == null) {
            setScrollPosition(0, 0);
        }

        // getRefPos returns a negative position for an unknown anchor. Only then does the name
        // "top" scroll to the origin, so a real anchor named top takes priority.
        int y = cssLayout.getRefPos(ref);
        if (y >= 0) {
            setScrollPosition(0, y);
        } else if ("top".equals(ref)) {
            setScrollPosition(0, 0);
        }
    }

    /**
     * @return The current document object, or null if no document loaded yet.
     */
    public Document getDocument() {
        return doc;
    }

    /**
     * @return The current document object, or null if no document loaded yet.
     */
    protected DDocument getDDocument() {
        return doc;
    }

    /**
     * Returns the view that corresponds to this pilot.
     */
    public TheView getView() {
        return theView;
    }

    public String getSelectedText() {
        // Text of the layout's current selection.
        return cssLayout.selection.toString();
    }

    public Search getSearch() {
        // Each call returns a new Search over the current document and layout; the pilot keeps no
        // search state between calls.
        return new Search(doc, cssLayout);
    }


    /**
     *   Evaluate something.
     */
    Object doScriptEval(String lang, String script, DynamicObject base) {
        // A null or empty script, or a language with no scripter, gives null without evaluating
        // anything. Otherwise the script runs against base under the name "<anonymous>".
        if (script == null || script.length() == 0) {
            return null;
        }

        Scripter scripter = context.getScripter(lang);
        if (scripter == null) {
            return null;
        }

        return scripter.eval(base, script, "<anonymous>", 0, this);
    }

    /**
     *   Evaluate an event handler.
     */
    private Object doScriptHandlerEval(String lang, Object code, Object event, DynamicObject base) {
        // Unlike doScriptEval, the code is not checked for emptiness, and the current location is
        // passed to the scripter along with the event object.
        Scripter scripter = context.getScripter(lang);
        if (scripter == null) {
            return null;
        }
        return scripter.evalEventHandler(base, code, event, getCurrentLocation(), 0, this);
    }

    /**
     *   A script has used document.write() or document.open().
     */
    public void modifiedByScript() {
        // Closes only when no load is parsing, or when the lexer was started by document.write.
        // During a normal load the written text has already gone into that load's lexer, which
        // finishes with its stream.
        if (currentLexer == null || lexerShouldFinishOnScriptEnd) {
            do_document_close();
            if (cssLayout != null) {
                // The closed content is laid out right away.
                cssLayout.validateLayout();
            }
        }
    }

    /**
     * With no lexer active, a write starts a new document: the viewport content is cleared, a
     * lexer over a fresh DOMBuilder is created and marked to finish when the script ends, and the
     * first parse call is told the generated content is starting. With a lexer active, for example
     * a script running during parse, the text is appended to that lexer and parsed at once.
     */
    void do_document_write(String content) {
        boolean first_for_generation = false;
        if (currentLexer == null) {
            // first
            getPilotContext().clearContent("text/html", getViewportId());
            DOMBuilder b = new DOMBuilder(doc, this);
            currentLexer = new Lex2(b);
            lexerShouldFinishOnScriptEnd = true;
            first_for_generation = true;
        }

        currentLexer.appendGeneratedContent(content);

        // IO errors from parsing generated text are dropped, so a write never throws.
        try {
            currentLexer.parse(first_for_generation, false);
        } catch (java.io.IOException e) {
        }
    }

    /**
     * Only a lexer begun by do_document_write is finished here. The flag is cleared before the
     * final parse call, which signals the end of input. finalize_parsing then runs with no URL, so
     * no fragment anchor is awaited.
     */
    void do_document_close() {
        if (currentLexer != null && lexerShouldFinishOnScriptEnd) {
            lexerShouldFinishOnScriptEnd = false;

            try {
                currentLexer.parse(false, true);
            } catch (java.io.IOException e) {
            }
            currentLexer = null;

            finalize_parsing(null, false);
        }
    }

    /**
     * Re-reads rendering settings from system properties on every call. Image animation is on
     * unless the property is exactly "false". Font sizes below 4 are ignored: minFontSize "3"
     * leaves the cache as it is, while "9" sets it. Any exception while reading is swallowed, so
     * earlier settings stay.
     */
    private void checkLayoutProperties() {
        try {
            Properties props = BrowserServices.get().getSystemProperties();

            String prop = props.getProperty("ice.pilots.html4.imageAnimation");
            if (prop != null && prop.equals("false")) {
                cssLayout.doImageAnimation = false;
            } else {
                cssLayout.doImageAnimation = true;
            }

            prop = props.getProperty("ice.pilots.html4.minFontSize");
            if (prop != null) {
                int v = CSSUtil.parseInt(prop);
                if (v >= 4) {
                    FontCache.setMinFontSize(v);
                }
            }

            prop = props.getProperty("ice.pilots.html4.baseFontSize");
            if (prop != null) {
                int v = CSSUtil.parseInt(prop);
                if (v >= 4) {
                    FontCache.setBaseFontSize(v);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Forces a relayout of all elements within the document.
     */
    public void refresh() {
        // Picks up changed properties, then raises the document's mutation counter before
        // revalidating the layout.
        checkLayoutProperties();
        doc.mutation++;
        cssLayout.validateLayout();
    }

    public void setZoom(int zoomPercent) {
        cssLayout.setZoom(zoomPercent);
    }

    public int getZoom() {
        return cssLayout.getZoom();
    }

    /**
     * Resets the pilot for a new document of the given type. Images are allowed again, the old
     * location and refresh thread reference are dropped, and the old body gets its unload event.
     * The view, layout, pool and document are then cleared, HTML mode and the encoding are chosen
     * from sourceType, and the title is reset to empty.
     */
    public void clear(String sourceType) {
        allowedToLoadImages = true;

        currentLocation = null;

        waitForHttpRefresh = null;

        // unload event
        doc.processEvent(new DOMEvent(DOMEvent.UNLOAD, doc.getDBody()));

        // The unload event was built from the current body, so it has to be sent before the
        // document below is cleared.
        theView.clear();
        cssLayout.clear();
        objectPool.clear();
        doc.clear();
        if (CSSLayout.forceGC) {
            System.gc();
        }
        String htmlType = sourceType.toLowerCase();

        // HTML mode is chosen when "html" appears after the first character, e.g. at index 5 in
        // "text/html", or when the type contains "unknown". A type such as "text/xml" turns HTML
        // mode off.
        if (htmlType.indexOf("html") > 0 || htmlType.indexOf("unknown") >= 0) {
            doc.setHtmlMode(true);
        } else {
            doc.setHtmlMode(false);
        }

        // A charset parameter overrides the default. In "text/html; charset=UTF-8", "charset" is
        // at 11 and '=' at 18, so the trimmed rest, "UTF-8", becomes the encoding; without an '='
        // the default stays.
        encoding = defaultEncoding;
        int n = sourceType.indexOf("charset");
        if (n > 0) {
            n = sourceType.indexOf('=', n);
            if (n > 0) {
                encoding = sourceType.substring(n + 1).trim();
            }
        }

        checkLayoutProperties();

        // Listeners are told the title is now empty, before the new document supplies one.
        firePropertyChange("title", null, "");
    }

    /**
     * Adds every recorded listener to the current document again, in the phase it was first added
     * with. The vectors are read two entries at a time: type first, then listener.
     */
    void appendPersistentListeners() {
        // Re-append persistent listeners if any
        if (domPListeners != null) {
            for (int i = 0; i < domPListeners.size(); ) {
                String type = (String) domPListeners.elementAt(i++);
                EventListener listener = (EventListener) domPListeners.elementAt(i++);
                doc.addEventListener(type, listener, false /*bubble*/);
            }
        }
        if (domPCapturers != null) {
            for (int i = 0; i < domPCapturers.size(); ) {
                String type = (String) domPCapturers.elementAt(i++);
                EventListener listener = (EventListener) domPCapturers.elementAt(i++);
                doc.addEventListener(type, listener, true /*capture*/);
            }
        }
    }

    public void stopImageAnimation() {
        // Lasts only until the next clear or refresh, because checkLayoutProperties sets the flag
        // again from the property.
        cssLayout.doImageAnimation = false;
    }

    /**
     * canLoadImages stays false until the next clear, and the pool stops the loads already
     * running. The null check lets this run after dispose.
     */
    public void stopLoading() {
        allowedToLoadImages = false;
        if (objectPool != null) {
            objectPool.stopImageLoading();
        }
    }

    /**
     * Adds the listener to the current document at once and records the pair for
     * appendPersistentListeners. Adding the same pair twice records it twice.
     */
    public void addPersistentDOMEventListener(String type, EventListener listener, boolean useCapture) {
        Vector v;
        if (useCapture) {
            if (domPCapturers == null) {
                domPCapturers = new Vector();
            }
            v = domPCapturers;
            doc.addEventListener(type, listener, true);
        } else {
            if (domPListeners == null) {
                domPListeners = new Vector();
            }
            v = domPListeners;
            doc.addEventListener(type, listener, false);
        }
        v.addElement(type);
        v.addElement(listener);
    }

    /**
     * Removes the listener from the current document, if there is one, then drops the recorded
     * pair. The listener sits at index n and its type at n - 1; the listener is removed first so
     * that n - 1 still points at the type. For ["click", l1, "load", l2], removing l2 finds n = 3
     * and deletes entry 3 and then entry 2.
     */
    public void removePersistentDOMEventListener(String type, EventListener listener, boolean useCapture) {
        Vector v = null;
        if (useCapture) {
            if (doc != null) {
                doc.removeEventListener(type, listener, true);
            }
            v = domPCapturers;
        } else {
            if (doc != null) {
                doc.removeEventListener(type, listener, false);
            }
            v = domPListeners;
        }

        if (v != null) {
            int n = v.indexOf(listener);
            if (n >= 0) {
                v.removeElementAt(n);
                v.removeElementAt(n - 1);
            }
        }
    }

    /**
     * stopLoading sets this to false and clear sets it back to true; canLoadImages reads it.
     */
    private boolean allowedToLoadImages = true;
    /**
     * True only while currentLexer was created by do_document_write and has not yet been closed.
     */
    private boolean lexerShouldFinishOnScriptEnd;

    /**
     * Lexer parsing right now, from parse or from document.write; null when nothing is parsing,
     * which sendBodyLoadEvent requires before it fires load.
     */
    private Lex2 currentLexer;
    /**
     * Set by parse before the stream is read; cleared by clear.
     */
    URL currentLocation;
    /**
     * Set when an inline handler runs. afterAWTEventHandling clears it and pushes the delayed
     * events.
     */
    private boolean didScriptExecution;

    /**
     * Parses the content stream and processes all the tags.
     */
    public void parse(ContentLoader contentLoader) throws java.io.IOException {

        // Loads one document: headers are stored, the stream is lexed into doc through a
        // DOMBuilder, and finalize_parsing runs only when nothing was thrown. currentLexer is
        // reset to null in every case.
        URL url = contentLoader.getURL();

        DOMBuilder b = new DOMBuilder(doc, this);
        Lex2 lex = new Lex2(b);
        currentLexer = lex;
        // Reset so the load event can fire once for this document. It starts true so that no load
        // event is sent before the first parse. Reset after the lexer is set, so a layout finishing
        // meanwhile cannot send it for the document as it was before this parse.
        bodyOnloadSent = false;

        try {
            currentLocation = url;
            doc.setBaseURL(url);

            URLConnection conn = contentLoader.getURLConnection();

            if (conn != null) {
                // For HTTP connections, header index 0 is usually the status line with no key, so
                // reading starts at 1 and stops at the first null key or value. Set-Cookie values
                // go into the document's cookies. Every other header is stored lower-cased under
                // the "_http_" prefix, so Content-Type becomes "_http_content-type".
                int i = 1;
                while (true) {
                    String key = conn.getHeaderFieldKey(i);
                    String val = conn.getHeaderField(i);

                    if (key == null || val == null) {
                        break;
                    }

                    if (key.equalsIgnoreCase("set-cookie")) {
                        doc.parseDocumentCookie(val);
                    } else {
                        doc.setHttpProperty("_http_" + key.toLowerCase(), val);
                    }
                    i++;
                }

                // The Cookie request header is parsed into the document as well. Any error here is
                // ignored, such as the IllegalStateException URLConnection throws for request
                // properties once it is connected.
                try {
                    String s = conn.getRequestProperty("Cookie");
                    if (s != null) {
                        doc.parseDocumentCookie(s);
                    }
                } catch (Throwable t) {
                }
            }

            // A null stream means the connection failed; the error names the loader's location.
            InputStream in = contentLoader.getInputStream();
            if (in == null) {
                throw new java.io.IOException("Could not connect to: " + contentLoader.getLocation());
            }

            // The URL is read again after the stream is opened, so listeners and finalize_parsing
            // get the URL as it stands after connecting.
            url = contentLoader.getURL();
            if (url != null) {
                firePropertyChange("location", null, url.toExternalForm());
            }
            // The chosen encoding is only a starting point; after parsing, the lexer's getEncoding
            // result replaces it as the document's charset.
            doc.setDefaultCharset(encoding);
            lex.setInputStream(in, encoding);
            if (cssLayout.listener != null) {
                cssLayout.listener.beginAutoLayout();
            }

            // Out-of-memory and runtime failures are rethrown as IOException, so callers see only
            // one exception type. The stream is closed whether parsing succeeds or fails.
            try {
                lex.parse();
                doc.setDefaultCharset(lex.getEncoding());
            } catch (OutOfMemoryError e) {
                throw new java.io.IOException("Out of memory");
            } catch (RuntimeException e) {
                throw new java.io.IOException("Parsing problem");
            } catch (java.io.IOException e) {
                throw e;
            } finally {
                in.close();
            }

            if (cssLayout.listener != null) {
                cssLayout.listener.endAutoLayout();
            }

        } finally {
            currentLexer = null;
        }
        finalize_parsing(url, contentLoader.isFromHistory());
    }

    /**
     * What to do when the end of a document is reached.
     */
    private void finalize_parsing(URL url, boolean fromHistory) {
        // For a frameset, the child viewports are built and listeners are told rendering has ended
        // with 0 outstanding images. For a normal page, a fragment in the URL makes the layout
        // wait for that anchor, viewport margins are copied onto the body, and load is sent at
        // once if the layout is already valid; otherwise the layout is validated. Both kinds then
        // get the meta-refresh scan and the push of delayed events.
        if (doc.isFrameset) {
            processFrameset(fromHistory);
            firePropertyChange("contentRendering", null, "end");
            firePropertyChange("outstandingImages", null, "0");
        } else {

            if (url != null) {
                String ref = url.getRef();
                if (ref != null) {
                    cssLayout.setWaitForRef(ref);
                }
            }

            String marginwidth = (String) context.getViewportProperty("marginwidth");
            String marginheight = (String) context.getViewportProperty("marginheight");
            // Margins come from viewport properties, such as the marginwidth and marginheight that
            // processFrameset of a parent page sets on each frame. Setting them raises the
            // document's mutation counter.
            if (marginwidth != null || marginheight != null) {
                DElement body = doc.getDBody();
                if (body != null) {
                    if (marginwidth != null) {
                        body.setAttribute(58, marginwidth);
                    }
                    if (marginheight != null) {
                        body.setAttribute(57, marginheight);
                    }
                    doc.mutation++;
                }
            }

            if (cssLayout.isLayoutValid()) {
                sendBodyLoadEvent();
            } else {
                cssLayout.validateLayout();
            }
        }

        /* Look for <meta http-equiv="refresh"> */
        DNode head = doc.getHead();
        // Each matching direct child of head, found by following next links, starts its own
        // RefreshThread with its content value. The field keeps only the last thread started.
        if (head != null) {
            for (DNode node = head.getFirstDChild(); node != null; node = node.next) {
                if (node.getNameId() == 57) {
                    DElement element = (DElement) node;
                    String attrValue = element.getAttribute(49);
                    if (attrValue != null && attrValue.equalsIgnoreCase("refresh")) {
                        String content = element.getAttribute(31);
                        if (content != null) {
                            waitForHttpRefresh = new RefreshThread(this, content);
                            waitForHttpRefresh.start();
                        }
                    }
                }
            }
        }

        // Events scheduled earlier on the viewport's event thread are released now that the
        // document is complete; with no viewport nothing happens.
        pushDelayedEvents();
    }

    /**
     * Fires load on the body only when no lexer is active and load has not fired since the last
     * parse began. The pool is then told to report outstanding images and that the body has
     * loaded. The flag is set first, so a call made again from inside the load handler does
     * nothing.
     */
    void sendBodyLoadEvent() {
        if (currentLexer == null && !bodyOnloadSent) {
            bodyOnloadSent = true;
            // load event
            doc.processEvent(new DOMEvent(DOMEvent.LOAD, doc.getDBody()));
            objectPool.fireOutstandingImagesEvent();
            objectPool.bodyLoaded();
        }
    }

    boolean canLoadImages() {
        return allowedToLoadImages;
    }

    /**
     * Walks the first frameset depth-first and mirrors its nesting in a Viewport tree. Entering a
     * frameset calls beginFrameset with its cols and rows, each frame adds a child viewport, and
     * climbing back through a frameset parent calls endFrameset. Frame URLs and viewport ids are
     * collected in parallel lists, where index i in both belongs to the same frame.
     */
    protected void processFrameset(boolean fromHistory) {
        NodeList frameset = doc.getElementsByTagName("frameset");
        if (frameset.getLength() == 0) {
            return;
        }

        Viewport vp = new Viewport();
        Vector urls = new Vector();
        Vector viewportIds = new Vector();
        Vector framesets = new Vector();

        DNode top = (DNode) frameset.item(0);
        DNode node = top;
        while (true) {
            DElement de = (DElement) node;
            int tag = de.tagId;

            // 34 = frameset, 33 = frame
            if (tag == 34) {
                framesets.addElement(de);

                // When cols or rows is absent, that direction gets one track of value 100 and type
                // 1, as CoordsList encodes tracks.
                String cols = de.getAttribute(28);
                String rows = de.getAttribute(92);

                int hv[], ht[];
                if (cols != null) {
                    CoordsList cl = new CoordsList(cols);
                    hv = cl.getListOfValues();
                    ht = cl.getListOfTypes();
                } else {
                    hv = new int[1];
                    ht = new int[1];
                    hv[0] = 100;
                    ht[0] = 1;
                }

                int vv[], vt[];
                if (rows != null) {
                    CoordsList cl = new CoordsList(rows);
                    vv = cl.getListOfValues();
                    vt = cl.getListOfTypes();
                } else {
                    vv = new int[1];
                    vt = new int[1];
                    vv[0] = 100;
                    vt[0] = 1;
                }

                vp.beginFrameset(hv, ht, vv, vt);

            } else if (tag == 33) {
                String src = de.getAttribute(102);
                String frameName = de.getAttribute(63);

                // A frame without src gets an empty URL: its viewport is cleared but never loaded.
                // A relative src is resolved against the document, and an empty name counts as no
                // name.
                if (src == null) {
                    src = "";
                }

                if (src.length() > 0) {
                    URL resolved = doc.resolveURL(src);
                    if (resolved != null) {
                        src = resolved.toExternalForm();
                    }
                }

                if (frameName != null && frameName.length() == 0) {
                    frameName = null;
                }

                Viewport child = new Viewport(frameName);

                vp.addChild(child);

                viewportIds.addElement(child.getId());
                urls.addElement(src);

                String sattr;
                if ((sattr = de.getAttribute(97)) != null) {
                    child.setProperty("scrolling", sattr);
                }

                if ((sattr = de.getAttribute(58)) != null) {
                    child.setProperty("marginwidth", sattr);
                }
                if ((sattr = de.getAttribute(57)) != null) {
                    child.setProperty("marginheight", sattr);
                }
            }

            // The walk goes down only into framesets. Otherwise it climbs through parents until
            // one has a next sibling, and reaching top ends the walk.
            if (tag == 34 && node.getFirstDChild() != null) {
                node = node.getFirstDChild();
            } else {
                while (node != top && node.next == null) {
                    node = node.parent; // next is null
                    if (node.getNameId() == 34) {
                        vp.endFrameset();
                    }
                }
                if (node == top) {
                    break;
                }
                node = node.next;
            }
        }

        PilotContext pc = context;
        // If the context accepts the viewport tree, each child viewport is cleared and, unless the
        // page comes from history, loaded from its URL. For history loads no URL is loaded, and a
        // single childrenReady change is fired instead.
        if (pc.configureViewport(vp)) {
            for (int i = 0; i < viewportIds.size(); i++) {
                String url = (String) urls.elementAt(i);
                String id = (String) viewportIds.elementAt(i);

                pc.clearContent("text/html", id);
                if (url.length() != 0 && !fromHistory) {
                    pc.renderContent(url, null, id);
                }
            }
            if (fromHistory) {
                pc.firePropertyChange("viewport", null, "childrenReady");
            }
        }

        // send load events to the framesets
        for (int i = 0; i < framesets.size(); i++) {
            // Each frameset element gets its own load event, in the order the walk met them, after
            // the child loads have been requested.
            DElement de = (DElement)framesets.elementAt(i);
            doc.processEvent(new DOMEvent(DOMEvent.LOAD, de));
        }
    }

    /**
     * Called after an AWT event has been handled; delayed events are pushed only when a handler
     * script ran during it.
     */
    void afterAWTEventHandling() {
        if (didScriptExecution) {
            didScriptExecution = false;
            pushDelayedEvents();
        }
    }

    private void pushDelayedEvents() {
        Viewport vp = getPilotViewport();
        if (vp != null) {
            vp.getEventDispatchThread().invokePrescheduledLater();
        }
    }

    /**
     * Performs the default action of a link for the given event.
     */
    protected void handleDefaultActionOnLinks(DElement target, DOMEvent event) {
        // The target frame falls back to the document's base target, and the href is resolved
        // against the document. For a server-side image map, meaning an isMap image inside an
        // element of tag id 1, the event point is added: href "map" with the point at 10,20
        // becomes "map?10,20".
        String hrefValue = target.getAttribute(46);

        if (hrefValue != null) {
            boolean jumpToTop = hrefValue.equals("#");
            boolean isIsmap = false;
            if (target.tagId == 1 && event.target instanceof DImageElement
                    && jumpToTop == false && ((DImageElement) event.target).getIsMap()) {
                hrefValue = hrefValue + "?" + event.posX + "," + event.posY;
                isIsmap = true;
            }

            String targetValue = target.getAttribute(108);
            if (targetValue == null || targetValue.equals("")) {
                targetValue = doc.getBaseTarget();
            }

            URL resolved = doc.resolveURL(hrefValue);
            if (resolved != null) {
                hrefValue = resolved.toExternalForm();
            }

            // A click opens the link, in target "_blank" when getButton() is 1; href "#" does
            // nothing on a click. Hovering shows the link in the status line, moving updates it
            // only for image maps, whose coordinates change, and leaving clears it.
            switch (event.typeId) {
                case DOMEvent.CLICK: {
                    if (jumpToTop) break;
                    if (event instanceof DOMUIEvent && ((DOMUIEvent) event).getButton() == 1) {
                        targetValue = "_blank";
                    }
                    context.renderContent(hrefValue, null, targetValue);
                    break;
                }
                case DOMEvent.MOUSEOVER: {
                    firePropertyChange("statusLine", null, hrefValue);
                    break;
                }
                case DOMEvent.MOUSEMOVE: {
                    if (isIsmap) {
                        firePropertyChange("statusLine", null, hrefValue);
                    }
                    break;
                }
                case DOMEvent.MOUSEOUT: {
                    firePropertyChange("statusLine", null, "");
                    break;
                }
            }
        }
    }

    // DynamicObject
    protected boolean hasSlotOnNode(DNode node, String slot, ice.storm.DynEnv env) {
        // Subclass hooks: by default a node has no extra script slots. Reads return NOT_FOUND,
        // writes are refused, and delete and unlink do nothing.
        return false;
    }

    // DynamicObject
    protected Object getSlotOnNode(DNode node, String slot, ice.storm.DynEnv env) {
        return ice.storm.DynamicObject.NOT_FOUND;
    }

    // DynamicObject
    protected boolean setSlotOnNode(DNode node, String slot, Object value, ice.storm.DynEnv env) {
        return false;
    }

    //DynamicObject
    protected void deleteSlotOnNode(DNode node, String slot) {
    }

    // DynamicObject
    protected void unlinkAllSlotsOnNode(DNode node) {
    }

    /**
     * Maps a handler property name to its attribute id, or -1. For "onclick", length 7 and
     * charAt(2) 'c' pick 71, and the full comparison confirms it. "onclack" picks the same
     * candidate but fails the comparison. The ids match those getEventHandlerAttr returns for the
     * same events.
     */
    protected int propertyNameToEventAttributeId(String name) {
        int attrId = -1;
        String scriptName = null;
        // pick a candidate by length and one distinguishing character, then compare the full name
        switch (name.length()) {
            case 6: {
                switch (name.charAt(2)) {
                    case 'b': {
                        attrId = 69;
                        scriptName = "onblur";
                        break;
                    }
                    case 'l': {
                        attrId = 77;
                        scriptName = "onload";
                        break;
                    }
                }
                break;
            }
            case 7: {
                switch (name.charAt(2)) {
                    case 'c': {
                        attrId = 71;
                        scriptName = "onclick";
                        break;
                    }
                    case 'f': {
                        attrId = 73;
                        scriptName = "onfocus";
                        break;
                    }
                    case 'k': {
                        attrId = 76;
                        scriptName = "onkeyup";
                        break;
                    }
                    case 'r': {
                        attrId = 83;
                        scriptName = "onreset";
                        break;
                    }
                }
                break;
            }
            // Eight-letter names first differ at index 5: "onchange" has 'n', "onunload" 'o',
            // "onselect" 'e' and "onsubmit" 'm'. Letters with no candidate leave scriptName null,
            // which gives -1.
            case 8: {
                switch (name.charAt(5)) {
                    case 'h': {
                        // not supported
                        break;
                    }
                    case 'a': {
                        // not supported
                        break;
                    }
                    case 'b': {
                        // not supported
                        break;
                    }
                    case 'n': {
                        attrId = 70;
                        scriptName = "onchange";
                        break;
                    }
                    case 'o': {
                        attrId = 86;
                        scriptName = "onunload";
                        break;
                    }
                    case 'e': {
                        attrId = 84;
                        scriptName = "onselect";
                        break;
                    }
                    case 'm': {
                        attrId = 85;
                        scriptName = "onsubmit";
                        break;
                    }
                }
                break;
            }
            case 9: {
                switch (name.charAt(2)) {
                    case 'k': {
                        attrId = 74;
                        scriptName = "onkeydown";
                        break;
                    }
                    case 'i': {
                        // not supported
                        break;
                    }
                    case 'm': {
                        attrId = 82;
                        scriptName = "onmouseup";
                        break;
                    }
                    case 'o': {
                        // not supported
                        break;
                    }
                }
                break;
            }
            case 10: {
                switch (name.charAt(2)) {
                    case 'd': {
                        attrId = 72;
                        scriptName = "ondblclick";
                        break;
                    }
                    case 'l': {
                        // not supported
                        break;
                    }
                    case 'k': {
                        attrId = 75;
                        scriptName = "onkeypress";
                        break;
                    }
                    case 'm': {
                        attrId = 80;
                        scriptName = "onmouseout";
                        break;
                    }
                }
                break;
            }
            // For eleven letters, index 7 tells the mouse events apart: "onmouseover" has 'o',
            // "onmousedown" 'd' and "onmousemove" 'm'.
            case 11: {
                switch (name.charAt(7)) {
                    case 'u': {
                        // not supported
                        break;
                    }
                    case 'o': {
                        attrId = 81;
                        scriptName = "onmouseover";
                        break;
                    }
                    case 'd': {
                        attrId = 78;
                        scriptName = "onmousedown";
                        break;
                    }
                    case 'm': {
                        attrId = 79;
                        scriptName = "onmousemove";
                        break;
                    }
                }
                break;
            }
        }
        if (scriptName != null && scriptName.equals(name)) {
            return attrId;
        } else {
            return -1;
        }
    }

    // EventTarget
    protected int getEventHandlerAttr(DOMEvent event) {

        // Gives the inline-handler attribute id for an event type, the same id
        // propertyNameToEventAttributeId returns for the matching on-name. Any other type gives
        // -1, so no attribute handler runs for it.
        switch (event.getTypeId()) {
            case DOMEvent.CLICK: {
                return 71;
            }
            case DOMEvent.DBLCLICK: {
                return 72;
            }
            case DOMEvent.MOUSEDOWN: {
                return 78;
            }
            case DOMEvent.MOUSEUP: {
                return 82;
            }
            case DOMEvent.MOUSEOVER: {
                return 81;
            }
            case DOMEvent.MOUSEMOVE: {
                return 79;
            }
            case DOMEvent.MOUSEOUT: {
                return 80;
            }
            case DOMEvent.KEYPRESS: {
                return 75;
            }
            case DOMEvent.KEYDOWN: {
                return 74;
            }
            case DOMEvent.KEYUP: {
                return 76;
            }
            case DOMEvent.LOAD: {
                return 77;
            }
            case DOMEvent.UNLOAD: {
                return 86;
            }
            case DOMEvent.SELECT: {
                return 84;
            }
            case DOMEvent.CHANGE: {
                return 70;
            }
            case DOMEvent.SUBMIT: {
                return 85;
            }
            case DOMEvent.RESET: {
                return 83;
            }
            case DOMEvent.FOCUS: {
                return 73;
            }
            case DOMEvent.BLUR: {
                return 69;
            }
        }
        return -1;
    }

    // EventTarget
    protected Object getScriptEventHandler(DOMEvent event, DNode dnode) {
        // The attribute's object value is passed to the scripter as the handler code. An unmapped
        // event type or an absent attribute gives null.
        int eventAttr = getEventHandlerAttr(event);
        if (eventAttr >= 0) {
            DAttr attr = dnode.getDAttr(eventAttr);
            if (attr != null) {
                return attr.getObjectValue();
            }
        }
        return null;
    }

    /**
     * A last chance to stop event dispatch for a given event and node.
     */
    protected boolean allowedToRunHandler(DOMEvent event, DNode target) {
        // A form's submit handler runs only when the form itself is the event's target, not for a
        // submit aimed at another node that reaches the form.
        switch (event.getTypeId()) {
            case DOMEvent.SUBMIT:
                if (target instanceof DFormElement && (event.getTarget() != target)) {
                    return false;
                }
            /* fall through */
        }
        return true;
    }

    protected DynamicObject getScriptHandlerThis(DNode target, DOMEvent event) {
        DNode thisNode = target;
        // body load/unload handlers run without a node as "this"
        if (target.tagId == 13 && (event.typeId == DOMEvent.LOAD || event.typeId == DOMEvent.UNLOAD)) {
            thisNode = null;
        }
        return thisNode;
    }

    // EventTarget
    protected void evalScriptHandlerListeners(DNode target, DOMEvent event) {
        // Runs the target's inline handler, if there is one and it is allowed. The event is copied
        // into globalEvent, the ECMAScript handler runs with globalEvent as its event, and flags
        // the script set on it are copied back. A Boolean false result cancels the default action,
        // as with onclick="return false".
        Object script = getScriptEventHandler(event, target);
        if (script != null && allowedToRunHandler(event, target)) {
            didScriptExecution = true;

            DynamicObject thisNode = getScriptHandlerThis(target, event);

            preProcessScriptEvent(event);
            Object result = doScriptHandlerEval("ECMAScript", script, globalEvent, thisNode);
            postProcessScriptEvent(event);

            if (result instanceof Boolean && ((Boolean) result).booleanValue() == false) {
                event.preventDefault();
            }
        }
    }

    protected void preProcessScriptEvent(DOMEvent event) {
        globalEvent.copyFrom(event);
    }

    protected void postProcessScriptEvent(DOMEvent event) {
        // Cancel flags the script set on globalEvent become stopPropagation and preventDefault on
        // the real event. clearReferences runs before the next handler reuses the shared object.
        if (globalEvent.cancel) {
            event.stopPropagation();
        }
        if (globalEvent.cancelDefault) {
            event.preventDefault();
        }
        globalEvent.clearReferences();
    }


    /**
     * Get the standard colors used by HTML.
     */
    public static Hashtable getColorHashtable() {
        return CSSUtil.colors;
    }

    /**
     * Return the user style sheet used by the HTML pilot.
     */
    public static DStyleSheet getUserStyleSheet() {
        return CSSManager.getUserStyle();
    }

    protected Object script_createOption(Object[] args) {
        // Backs the script call new Option(text, value): the first argument becomes the text and
        // the second the value, a null argument becomes "", and further arguments are ignored.
        // With no arguments the new option is returned as created.
        DOptionElement el = (DOptionElement)doc.createElement(63);
        if(args.length >= 1) {
            Object s = args[0];
            el.setText(s == null ? "" : s.toString());
            if(args.length >= 2) {
                Object v = args[1];
                el.setValue(v == null ? "" : v.toString());
            }
        }
        return el;
    }

    public final DynamicObject getDocumentObject() {
        // Scripts get the same document object that getDocument returns.
        return getDDocument();
    }

    private int IE_nameToWinBodySharedAttr(String javaScriptPropName) {
        // Only handler names that window shares with body yield an id: "onload" gives 77, while
        // "onclick" gets 71 from the lookup but -1 here.
        int eventAttr = propertyNameToEventAttributeId(javaScriptPropName);
        // onblur, onfocus, onload, onunload
        switch (eventAttr) {
            case 69:
            case 73:
            case 77:
            case 86: {
                return eventAttr;
            }
        }
        return -1;
    }

    /**
     * Window body-handler assignments made while the document has no body yet, keyed by attribute
     * id; moveToBodyTmpBodyEventHandlers later sets them on the body.
     */
    HashArray tmpBodyEventHandlers;

    private void tmpStoreBodyEventHandlers(int eventAttr, Object handlerScript) {
        if(tmpBodyEventHandlers == null) {
            tmpBodyEventHandlers = new HashArray();
        }
        tmpBodyEventHandlers.put(eventAttr, handlerScript);
    }

    private Object getTmpStoredBodyEventHandlers(int eventAttr) {
        HashArray hashArray = tmpBodyEventHandlers;
        return hashArray != null ? hashArray.get(eventAttr) : null;
    }

    void moveToBodyTmpBodyEventHandlers() {
        // The table is detached from the field before copying. Each entry is then set on the body
        // under its attribute id, from the last entry back to the first.
        HashArray saved = tmpBodyEventHandlers;
        tmpBodyEventHandlers = null;
        if(saved != null) {
            DNode body = doc.getDBody();
            if(body != null) {
                HashArray.Entry[] entries = saved.getEntries();
                for(int i = entries.length; i-- != 0;) {
                    HashArray.Entry entry = entries[i];
                    body.setDAttr(entry.index(), entry.value, false);
                }
            }
        }
    }

    /**
     * Slot ids from toDynamicId: a flag bit marks the kind and the low bits the member, so "event"
     * is 0x8000 | 1 = 0x8001 and "Option" is 0x4000 | 1 = 0x4001. METHOD_MASK and EXEC_MASK share
     * bit 0x4000, so every method slot is also executable.
     */
    private static final int
        FIELD_MASK = 0x8000,
        METHOD_MASK = 0x4000,
        EXEC_MASK = 0x4000,
        FieldOnly_event = 1,
        Method_Option = 1;

    public Object execDynamicMethodOnWindow(DynamicObject base, String slot, Object[] args, DynEnv env) {
        // "Option" masks down to 1 and calls script_createOption. Every other name, "event"
        // included, is passed to the base pilot.
        int dynId = toDynamicId(slot);
        if (0 != (dynId & EXEC_MASK)) {
            return execDynamicMethodOnWindow(dynId & ~EXEC_MASK, args, env);
        }
        return super.execDynamicMethodOnWindow(base, slot, args, env);
    }

    public Object getDynamicValueOnWindow(DynamicObject base, String slot, DynEnv env) {
        // Lookup order: method names come back wrapped for a later call, and "event" returns
        // globalEvent. Next, body-shared handler names read the body attribute, or the stored
        // value when there is no body yet, which may be null. Anything else goes to the base
        // pilot.
        int dynId = toDynamicId(slot);
        if (0 != (dynId & METHOD_MASK)) {
            return env.wrapMethod(base, slot);
        }
        if (0 != (dynId & FIELD_MASK)) {
            return getDynamicValueOnWindow(dynId & ~FIELD_MASK);
        }
        int eventAttr = IE_nameToWinBodySharedAttr(slot);
        if (eventAttr >= 0) {
            DNode body = doc.getDBody();
            Object result;
            if(body != null) {
                result = body.getDAttrValueOrNull(eventAttr);
            } else {
                result = getTmpStoredBodyEventHandlers(eventAttr);
            }
            return result;
        }
        return super.getDynamicValueOnWindow(base, slot, env);
    }

    public int setDynamicValueOnWindow(DynamicObject base, String slot, Object value, DynEnv env) {
        // Writes to "Option" are ignored, and writes to "event" are accepted but not stored.
        // Body-shared handler names are set on the body, or held in the temporary table until a
        // body exists, and report SETD_OK.
        int dynId = toDynamicId(slot);
        if (0 != (dynId & METHOD_MASK)) {
            return DynamicObject.SETD_IGNORE;
        }
        if (0 != (dynId & FIELD_MASK)) {
            return setDynamicValueOnWindow(dynId & ~FIELD_MASK, value, env);
        }
        int eventAttr = IE_nameToWinBodySharedAttr(slot);
        if (eventAttr >= 0) {
            DNode body = doc.getDBody();

            if(body != null) {
                body.setDAttr(eventAttr, value, false);
            } else /* keep until the body exists */ {
                tmpStoreBodyEventHandlers(eventAttr, value);
            }
            return DynamicObject.SETD_OK;
        }
        return super.setDynamicValueOnWindow(base, slot, value, env);
    }

    private Object getDynamicValueOnWindow(int dynId) {
        if (dynId == FieldOnly_event) {
            return globalEvent;
        }
        return null;
    }

    private int setDynamicValueOnWindow(int dynId, Object value, DynEnv env) {
        // Accepts every field write without storing the value, so script cannot replace
        // window.event.
        return DynamicObject.SETD_OK;
    }

    private Object execDynamicMethodOnWindow(int dynId, Object[] args, DynEnv env) {
        // Any id other than Method_Option gives VOID_MARK.
        if (dynId == Method_Option) {
            return script_createOption(args);
        }
        return DynamicObject.VOID_MARK;
    }

    private static int toDynamicId(String slot) {
        // Only the exact, case-sensitive names "event" and "Option" get ids. The length switch
        // avoids a string compare for other lengths, and any other slot gives 0, which has no flag
        // bits.
        String valid;
        switch (slot.length()) {
            case 5:
                valid = "event";
                if (!valid.equals(slot)) {
                    return 0;
                }
                return FIELD_MASK | FieldOnly_event;
            case 6:
                valid = "Option";
                if (!valid.equals(slot)) {
                    return 0;
                }
                return METHOD_MASK | Method_Option;
        }
        return 0;
    }

    /**
     * Records the state of the form controls in the document: the values of text
     * inputs and textareas, the checked state of checkboxes and radio buttons and
     * the selected state of options. Returns null if there is nothing to record.
     * applySnapshot() restores a state returned by this method.
     */
    public Object getSnapshot() {

        DDocument doc = (DDocument) getDocument();
        if (doc == null) {
            return null;
        }

        // Keys depend on the control. Text inputs and textareas use their name with a String
        // value, and checkboxes their name with a Boolean. Radios use "name_value", such as
        // "color_red", and each option uses "name_index", such as "size_0". Controls without a
        // name, inputs without a type and radios without a value attribute are skipped.
        Hashtable map = new Hashtable();
        DInputElement input_element = null;
        DTextAreaElement textarea_element = null;

        /**** scan input elements ****/
        NodeList input_list = doc.getElementsByTagName("input");
        if (input_list != null) {
            for (int i = 0; i < input_list.getLength(); i++) {
                input_element = (DInputElement) input_list.item(i);
                String name = input_element.getName();
                String type = input_element.getType();
                if (name == null || type == null) {
                    continue;
                }

                if (type.equals("text")) {
                    String value = input_element.getValue();
                    map.put(name, value);
                } else if (type.equals("checkbox")) {
                    Boolean checked = new Boolean(input_element.getChecked());
                    map.put(name, checked);
                } else if (type.equals("radio")) {
                    if (input_element.getAttribute("value") == null) {
                        continue;
                    }
                    Boolean checked = new Boolean(input_element.getChecked());
                    // name of entry_string is nn_vv, where nn is element name, vv is the value of element.
                    String entry_string = name + "_" + input_element.getAttribute("value");
                    map.put(entry_string, checked);
                }
            }
        }

        /**** scan textarea elements ****/
        NodeList textarea_list = doc.getElementsByTagName("textarea");
        if (textarea_list != null) {
            for (int i = 0; i < textarea_list.getLength(); i++) {
                textarea_element = (DTextAreaElement) textarea_list.item(i);
                String name = textarea_element.getName();
                if (name == null) {
                    continue;
                }

                // A textarea whose value is null is left out, since Hashtable rejects null values.
                String value = textarea_element.getValue();
                if (value == null) {
                    continue;
                }
                map.put(name, value);
            }
        }

        /**** scan select elements ****/
        NodeList select_list = doc.getElementsByTagName("select");
        if (select_list != null) {
            for (int i = 0; i < select_list.getLength(); i++) {
                DSelectElement select_element = (DSelectElement) select_list.item(i);
                String name = select_element.getName();
                if (name == null) {
                    continue;
                }

                // The entry_string is in the format of nn_ii, where nn is element name, ii is the option index.
                // map has mapping { entry_string <--> selected? }.
                for (int opt_idx = 0; opt_idx < select_element.getLength(); opt_idx++) {
                    DOptionElement opt_element = (DOptionElement) select_element.item(opt_idx);
                    String entry_string = name + "_" + opt_idx;
                    boolean selected = opt_element.getSelected();
                    map.put(entry_string, new Boolean(selected));
                }
            }
        }

        // An empty map is reported as null, which applySnapshot treats as nothing to restore.
        if (map.isEmpty()) {
            return null;
        } else {
            return map;
        }
    }

    /**
     * Applies a state returned by getSnapshot() to the document in this pilot.
     */
    public void applySnapshot(Object snapshot) {

        DDocument doc = (DDocument) getDocument();
        // The snapshot is cast straight to Hashtable, so it must be an object getSnapshot
        // returned. Each control is looked up with the same key getSnapshot builds, and only
        // controls with an entry are changed.
        Hashtable map = (Hashtable) snapshot;
        if (doc == null) {
            return;
        }
        if (map == null) {
            return;
        }

        DInputElement input_element = null;
        DTextAreaElement textarea_element = null;

        /**** scan input elements ****/
        NodeList input_list = doc.getElementsByTagName("input");
        for (int i = 0; i < input_list.getLength(); i++) {
            input_element = (DInputElement) input_list.item(i);
            String name = input_element.getName();
            String type = input_element.getType();
            if (name == null || type == null) {
                continue;
            }
            if (type.equals("text")) {
                String value = (String) map.get(name);
                if (value != null) {
                    input_element.setValue(value);
                }
            } else if (type.equals("checkbox")) {
                Boolean checked = (Boolean) map.get(name);
                if (checked != null) {
                    input_element.setChecked(checked);
                }
            } else if (type.equals("radio")) {
                if (input_element.getAttribute("value") == null) {
                    continue;
                }
                String entry_string = name + "_" + input_element.getAttribute("value");
                Boolean checked = (Boolean) map.get(entry_string);
                if (checked != null) {
                    input_element.setChecked(checked);
                }
            }
        }

        /**** scan textarea elements ****/
        NodeList textarea_list = doc.getElementsByTagName("textarea");
        for (int i = 0; i < textarea_list.getLength(); i++) {
            textarea_element = (DTextAreaElement) textarea_list.item(i);
            String name = textarea_element.getName();
            if (name == null) {
                continue;
            }
            String value = (String) map.get(name);
            if (value != null) {
                textarea_element.setValue(value);
            }
        }

        /**** scan select elements ****/
        NodeList select_list = doc.getElementsByTagName("select");
        for (int i = 0; i < select_list.getLength(); i++) {
            DSelectElement select_element = (DSelectElement) select_list.item(i);
            String name = select_element.getName();
            if (name == null) {
                continue;
            }
            // The entry_string is in the format of nn_ii, where nn is element name, ii is the option index.
            // map has mapping { entry_string <--> selected? }.
            for (int opt_idx = 0; opt_idx < select_element.getLength(); opt_idx++) {
                DOptionElement opt_element = (DOptionElement) select_element.item(opt_idx);
                String entry_string = name + "_" + opt_idx;
                Boolean selected = (Boolean) map.get(entry_string);
                if (selected != null) {
                    opt_element.setSelected(selected);
                }
            }
        }
    }
}
