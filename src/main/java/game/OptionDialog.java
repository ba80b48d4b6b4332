package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class OptionDialog implements CommandListener{
    private Displayable previous;
    private GameCanvas game;
    private Display display;
    private Command[] commands= null;
    private int dialogId;
    private boolean deferred;
    private String[] labels;
    private int pendingX,pendingY;
	/**
	 * When deferred is set, the form is not shown now, and previous becomes the canvas or its
	 * earlier returnTo.
	 */
	public OptionDialog(int id,String title,String[] s,boolean deferred,GameCanvas g,int px,int py){
        dialogId=id;
        game=g;
        this.deferred=deferred;
        display=game.display;
        pendingX=px;
        pendingY=py;
        labels=s;
        previous=display.getCurrent();
        if(deferred) previous=game;
        if(deferred){
            if(null!=this.game.returnTo) previous=this.game.returnTo;
        }

        buildForm(title);
    }
    private void buildForm(String title){
        int i=0;
        Form form=new Form("提示信息");
        if(title!=null)
            form.append(" \n"+title);
        form.setCommandListener(this);
        commands=new Command[labels.length];
        for(i=0;i<labels.length;i++){
            commands[i]=new Command(labels[i],Command.OK,2);
            form.addCommand(commands[i]);
        }
        // A deferred form is parked in game.returnTo for the canvas to show later, instead of
        // replacing the current screen.
        if(!deferred)
            display.setCurrent(form);
        else
            game.returnTo=form;
    }
	/**
	 * Commands are matched by identity to their index in labels, and handleAction receives the
	 * dialog id, that index and the point given at construction.
	 */
	public void commandAction(Command c, Displayable s){
        int i;
        for(i=0;i<labels.length;i++)
            if(c==commands[i])
                game.handleAction(dialogId,i,pendingX,pendingY);
    }
}
