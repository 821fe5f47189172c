package ice.pilots.html4;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;

// SKELETON (owner: LAYOUT): parses CSS text into a style sheet
class CSSBuilder {

    void build(DStyleSheet sheet, Reader in, URL base) throws IOException { }
}
