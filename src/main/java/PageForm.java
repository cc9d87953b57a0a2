import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * One page of MainCanvas.helpTexts under its title, shown in place of the game's canvas.
 */
public class PageForm extends Form implements CommandListener {
    private final Command nextCommand = new Command("\u4e0b\u4e00\u9875", Command.SCREEN, 1);
    private final Command backCommand = new Command("\u8fd4\u56de", Command.BACK, 1);
    public int page;

    public PageForm(int page) {
        super(MainCanvas.helpTitles[page]);
        this.page = page;
        append(MainCanvas.helpTexts[page]);
        addCommand(nextCommand);
        addCommand(backCommand);
        setCommandListener(this);
        Display.getDisplay(GameMidlet.midlet).setCurrent(this);
    }

    /**
     * Next shows the following page, after the last the first again; back returns to the game.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == nextCommand) {
            new PageForm((page + 1) % MainCanvas.helpTexts.length);
        } else {
            Display.getDisplay(GameMidlet.midlet).setCurrent(GameMidlet.ui);
        }
    }
}
