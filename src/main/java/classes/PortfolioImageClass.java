/*
 * PortfolioImageClass is a plain holder for a titled portfolio image.
 */
package classes;

public class PortfolioImageClass {
    public String title;
    public String img;
}
