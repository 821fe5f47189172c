package ice.storm;

import java.awt.Graphics;

/**
 * Prints a document page by page: setPageSize, then layoutNextPage and printPage for each page
 * until layoutNextPage answers false.
 */
public interface StormPrinter {

    void setPageSize(int width, int height);

    boolean layoutNextPage();

    void printPage(Graphics g);

    void dispose();
}
