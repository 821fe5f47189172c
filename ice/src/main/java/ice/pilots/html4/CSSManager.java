/*
 * Keeps the user-agent and user style sheets as lazily created statics shared by all instances,
 * and builds one layout per media type for the stored document. Call setDocument before
 * createCSSLayout, since each layout is built from that document.
 */
package ice.pilots.html4;

import ice.util.encoding.ReaderUTF8;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;

/**
 * Manages the shared style sheets and creates the layouts for a document.
 */
class CSSManager
{
DDocument doc;
private static DStyleSheet uaStyle;
private static DStyleSheet userStyle;

static DStyleSheet getUaStyle(){
    if (uaStyle==null){
	DStyleSheet sheet=DOM.getInstance().createDStyleSheet(2,null,null,null);
        CSSBuilder b=new CSSBuilder();
        try
        {
            InputStream in=b.getClass().getResourceAsStream("ua.css");
    	    try
            {
	        b.build(sheet,new ReaderUTF8(in),null);
            }
            finally
            {
            	in.close();
            }
        }
        catch(IOException e)
        {
        }
        // Cached even after an IOException, so a failed read is not retried until unload.
        uaStyle=sheet;
    }
    return uaStyle;
}

static DStyleSheet getUserStyle(){
    if (userStyle==null){
	userStyle=DOM.getInstance().createDStyleSheet(2,null,null,null);
    }
    return userStyle;
}

/** Drops the cached style sheets */
static void unload(){
    uaStyle=null;
    userStyle=null;
}

void setDocument(DDocument doc)
{
    this.doc=doc;
}

CSSLayout createCSSLayout(String media)
{
    CSSMatcher matcher;
    matcher=new CSSMatcher(this,media);

    CSSLayout layout=null;
    if (media.equals("screen"))
    {
        layout=new CSSLayout(doc,matcher);
    }
    else if (media.equals("print"))
    {
        if (doc.isFrameset)
        {
            // Framesets get no print layout, so callers must handle null.
            return null;
        }
        
        layout=new ThePrinter(doc,matcher);
    }
    else
    {
        try
        {
                // For example, media "tv" loads ice.pilots.html4.tvLayout.
                Class cls=Class.forName("ice.pilots.html4."+media+"Layout");
                // Looks up the exact runtime classes of doc and matcher, so a document subclass
                // needs its own matching constructor.
                Constructor c=cls.getDeclaredConstructor(new Class[]{doc.getClass(),matcher.getClass()});
                layout=(CSSLayout)c.newInstance(new Object[]{doc,matcher});
        }
        catch(Exception e)
        {
                // Any reflective failure falls back to the screen layout.
                layout=new CSSLayout(doc,matcher);  //unknown media
        }
    }

    return layout;
}

}
