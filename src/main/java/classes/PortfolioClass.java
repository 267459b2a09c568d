/*
 * PortfolioClass is a plain data holder for a portfolio entry.
 */
package classes;

public class PortfolioClass {
    public String title;
    public String desc;
    public String time;
}
