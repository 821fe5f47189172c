package ice.pilots.html4;

import java.util.Hashtable;

/**
 * Creates documents, elements (one class per tag id where the code names one) and style sheets,
 * and keeps the tables of HTML 4's tag and attribute names: an id is the 1-based position of the
 * name in the sorted list, 0 is no name.
 */
class DOM {

    private static final DOM instance = new DOM();

    private static final String[] TAGS = (" a abbr acronym address applet area b base basefont bdo"
        + " big blockquote body br button caption center cite code col colgroup dd del dfn dir div"
        + " dl dt em fieldset font form frame frameset h1 h2 h3 h4 h5 h6 head hr html i iframe img"
        + " input ins isindex kbd label legend li link map menu meta noframes noscript object ol"
        + " optgroup option p param pre q s samp script select small span strike strong style sub"
        + " sup table tbody td textarea tfoot th thead title tr tt u ul var").split(" ");

    private static final String[] ATTRS = (" abbr accept accept-charset accesskey action align"
        + " alink alt archive axis background bgcolor border cellpadding cellspacing char charoff"
        + " charset checked cite class classid clear code codebase codetype color cols colspan"
        + " compact content coords data datetime declare defer dir disabled enctype face for frame"
        + " frameborder headers height href hreflang hspace http-equiv id ismap label lang language"
        + " link longdesc marginheight marginwidth maxlength media method multiple name nohref"
        + " noresize noshade nowrap object onblur onchange onclick ondblclick onfocus onkeydown"
        + " onkeypress onkeyup onload onmousedown onmousemove onmouseout onmouseover onmouseup"
        + " onreset onselect onsubmit onunload profile prompt readonly rel rev rows rowspan rules"
        + " scheme scope scrolling selected shape size span src standby start style summary"
        + " tabindex target text title type usemap valign value valuetype version vlink vspace"
        + " width").split(" ");

    private static final Hashtable tagIds = index(TAGS), attrIds = index(ATTRS);

    private static Hashtable index(String[] names) {
        Hashtable t = new Hashtable();
        for (int i = 1; i < names.length; i++) {
            t.put(names[i], new Integer(i));
        }
        return t;
    }

    /** The id of a lowercase tag name, 0 when HTML 4 has no such element. */
    static int tagId(String name) {
        Integer id = (Integer) tagIds.get(name);
        return id == null ? 0 : id.intValue();
    }

    /** The lowercase name of a tag id; "" for 0. */
    static String tagName(int id) {
        return TAGS[id];
    }

    /** The id of a lowercase attribute name, 0 when HTML 4 has no such attribute. */
    static int attrId(String name) {
        Integer id = (Integer) attrIds.get(name);
        return id == null ? 0 : id.intValue();
    }

    static DOM getInstance() { return instance; }

    DDocument createDDocument(boolean html) {
        DDocument doc = new DDocument();
        doc.setHtmlMode(html);
        return doc;
    }

    DElement createElement(DDocument doc, int tagId) {
        switch (tagId) {
            case 1: return new DAnchorElement(doc, tagId);
            case 5: return new DAppletElement(doc, tagId);
            case 32: return new DFormElement(doc, tagId);
            case 46: return new DImageElement(doc, tagId);
            case 47: return new DInputElement(doc, tagId);
            case 63: return new DOptionElement(doc, tagId);
            case 71: return new DSelectElement(doc, tagId);
            case 82: return new DTextAreaElement(doc, tagId);
        }
        return new DElement(doc, tagId);
    }

    DStyleSheet createDStyleSheet(int kind, DNode owner, String href, String media) {
        return new DStyleSheet(kind, owner, href, media);
    }
}
