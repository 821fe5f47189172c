package ice.pilots.html4;

// SKELETON (owner: LAYOUT): finds text in the document, selects it and scrolls to it
public class Search {

    Search(DDocument doc, CSSLayout layout) { }
}
