/*
 * Pairs a command name with the id of the page that command leads to.
 */
package ru.galrania.smpp.appgw.scenario;

public class Command
{
    /**
     * Page.getCommand falls back to the command stored under this key when the requested name has
     * no entry of its own.
     */
    public static final String COMMON_NAME = "(**)";

    private String targetPage = null;
    private String name = null;

    public Command(String targetPage, String name)
    {
        this.targetPage = targetPage;
        this.name = name;
    }

    public String getTargetPage()
    {
        return targetPage;
    }

    public String getName()
    {
        return name;
    }

    public String toString()
    {
        return "Command: name=" + name + "; target=" + targetPage + "\r\n";
    }
}
