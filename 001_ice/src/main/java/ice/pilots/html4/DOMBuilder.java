package ice.pilots.html4;

// SKELETON (owner: DOM): builds the document tree from the lexer's tokens
class DOMBuilder {

    DOMBuilder(DDocument doc, ThePilot pilot) { }
}
