package ice.pilots.html4;

import java.io.IOException;
import java.io.InputStream;

// SKELETON (owner: DOM): the HTML lexer; feeds the DOMBuilder
class Lex2 {

    Lex2(DOMBuilder builder) { }

    void setInputStream(InputStream in, String encoding) { }

    void parse() throws IOException { }

    String getEncoding() { return null; }

    void appendGeneratedContent(String text) { }

    void parse(boolean firstForGeneration, boolean finish) throws IOException { }
}
