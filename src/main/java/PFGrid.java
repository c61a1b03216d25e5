/*
 * Runs a path-tracing game on a grid of round cells whose odd rows are drawn half a cell to the
 * right, with the last column never drawn. setpath marks a random chain of cells from the top row
 * downward through getnextpathid, shown in black while gsts is 1. The Next Step command then hides
 * the path, and the player retraces it with keys through markmove and getMovedID; cells turn green
 * or red until a wrong cell loses or a last-row path cell wins. paint draws through ausgabe and
 * each FElement's printElement, which read gsts, markedid and the per-cell flags. A separate
 * sliding path (move, getMoveID, switchen, winner, mixen) swaps cells with the empty element.
 */
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class PFGrid extends Canvas implements CommandListener {
    /**
     * Cells in row-major order, so index = row*elcountb + column; each cell's dest is the index it
     * was created at.
     */
    FElement[] data;
    int elcountb,elcounth;
    /**
     * cw/ch are the canvas size, gw/gh the square grid size, gx/gy its top-left corner and elw/elh
     * one cell's size, all in pixels.
     */
    int elcount,cw,ch,gw,gh,gx,gy,elw,elh;
    /**
     * Index of the empty element (typ 0); it starts as the last index and follows it through
     * switchen.
     */
    int elleerid;
    /**
     * Cell the player's marker is on; setpath puts it on the path's start and markmove moves it.
     */
    int markedid=0,oldmarkedid=0;
    /**
     * lastmove is the direction of the previous path step (1 right, 2 down, 3 down-left, 4 left, 0
     * none), which limits the next step in getnextpathid.
     */
    int keyId6=-1,keyId9=-1,keyId7=-1,keyId4=-1,lastmove=0;
    int gsts;       //0=nix,1=start,2=path d/markiert,3=last step free,4=user won,5=user lost
    String info="";
    
    MIDlet anw;
    Display disp;
    Command cend,cstart,cneu;
    Random rand;
    
    public PFGrid(int w,int h,MIDlet anw) {
        this.anw=anw;
        disp=Display.getDisplay(this.anw);
        rand=new Random();
        
        elcountb=w;
        elcounth=h;
        elcount=elcountb*elcounth;
        cw=getWidth();
        ch=getHeight();
        gw=cw;
        gh=ch;
        
        //gw/gh auf quadrat
        if (gw < gh) {
            // Use the shorter side less 5 pixels for both, so the grid is square; a 240x320 canvas
            // gives 235x235.
            gh=gw-5;
            gw=gw-5;
        }
        else {
            gw=gh-5;
            gh=gh-5;
        }
        
        // Trim to a multiple of the cell count so cells divide evenly: 235 with 6 columns becomes
        // 234, giving gx=(240-234)/2=3, gy=(320-234)/2=43 and 39-pixel cells.
        gw=gw-(gw%elcountb);
        gh=gh-(gh%elcounth);
        
        //x,y grid
        gx=(cw-gw)/2;
        gy=(ch-gh)/2;
        
        //elementwerte
        elw=gw/elcountb;
        elh=gh/elcounth;
        
        // The last cell is created empty (typ 0, no label); all others get labels 1..elcount-1 and
        // a dest equal to their index.
        elleerid=elcount-1;
        data=new FElement[elcount];
        for(int i=0;i<elcount;i++) {
            if (i!=elleerid) data[i]=new FElement(""+(i+1),i,1,this);
            else data[i]=new FElement("",i,0,this);
        }
        // Lay out the first path before the grid is shown.
        setpath();
        gsts=1;
        this.setCommandListener(this);
        cstart=new Command("Next Step",Command.SCREEN,1);
        addCommand(cstart);
        cend=new Command("Ende",Command.EXIT,1);
        addCommand(cend);
        cneu=new Command("Neu",Command.SCREEN,1);
        addCommand(cneu);
        
    }
    
    /**
     * Next Step hides the path (state 1 to 2) and counts the start cell as visited; pressed in any
     * later state it draws a new path, which Neu does in every state.
     */
    public void commandAction(Command c,Displayable s) {
        if (c==cend) anw.notifyDestroyed();
        if (c==cstart) {
            //status vor dem wechsel merken
            int oldsts=gsts;
            if (oldsts==1) {
                gsts=2;
                // Marking the start cell makes it green once tracing begins, since printElement
                // only colours visited path cells green.
                data[markedid].userselected=true;
            }
            if (oldsts>1) setpath();
            repaint();
        }
        if (c==cneu) {
            setpath();
            repaint();
        }
    }
    /**
     * Clears the canvas to light blue, then ausgabe draws the grid, the cells and any result text.
     */
    protected void paint(Graphics g) {
        g.setColor(200,200,250);
        g.fillRect(0,0,getWidth(),getHeight());
        g.setColor(0,0,0);
        ausgabe(g);
    }
    /**
     * legt einen zufaelligen pfad von der ersten bis zur letzten zeile fest
     */
    protected boolean setpath() {
        // Clear both flags on every cell so no colour from the previous round survives.
        for(int i=0;i<data.length;i++) {
            data[i].inpath=false;
            data[i].userselected=false;
        }
        //start id zufaellig waehlen
        lastmove=0;
        // getzfzahl(elcountb-1) yields 1..elcountb-1, so the start is column 0..elcountb-2 of the
        // top row and never the hidden last column; with 6 columns, 0..4.
        int l=getzfzahl(elcountb-1)-1;
        markedid=l;
        //weg rechnen
        while(l!=-1) {
            data[l].inpath=true;
            if (data[l].lastrow) break;
            l=getnextpathid(l);
        }
        
        // Back to showing the path in black.
        gsts=1;
        return true;
    }
    /**
     * Picks a random allowed step from cell id and returns the next cell, or -1 if the step would
     * leave the grid or land in the hidden last column. Allowed steps depend on lastmove and the
     * cell's coltype; after a sideways step only a downward one follows, and no path step reverses
     * horizontal direction.
     */
    protected int getnextpathid(int id) {
        if (id<0) return -1;
        if (id>(elcount-1)) return -1;
        int tp[]={0};
        int newid=-1;
        int dir=0;
        // Near the edges the sets leave out steps that would leave the visible columns; for
        // example coltype 4 (second-to-last column, odd row) allows only down-left, because its
        // down neighbour is in the hidden column.
        switch (lastmove) {
            case 0: //start
                if (data[id].coltype==0) {
                    tp=new int[4];
                    tp[0]=1;
                    tp[1]=2;
                    tp[2]=3;
                    tp[3]=4;
                }
                if (data[id].coltype==1) {
                    tp=new int[2];
                    tp[0]=1;
                    tp[1]=2;
                }
                if (data[id].coltype==2) {
                    tp=new int[3];
                    tp[0]=1;
                    tp[1]=2;
                    tp[2]=3;
                }
                if (data[id].coltype==3) {
                    tp=new int[3];
                    tp[0]=1;
                    tp[1]=2;
                    tp[2]=3;
                }
                if (data[id].coltype==4) {
                    tp=new int[1];
                    tp[0]=3;
                }
                if (data[id].coltype==5) {
                    tp=new int[3];
                    tp[0]=2;
                    tp[1]=3;
                    tp[2]=4;
                }
                if (data[id].coltype==6) {
                    tp=new int[3];
                    tp[0]=2;
                    tp[1]=3;
                    tp[2]=4;
                }
                break;
            case 1: tp=new int[1];      //vorher rechts
                    tp[0]=2;
                    break;
            case 2:
                if (data[id].coltype==0) {
                    tp=new int[3];
                    tp[0]=1;
                    tp[1]=2;
                    tp[2]=3;
                }
                if (data[id].coltype==1) {
                    tp=new int[1];
                    tp[0]=2;
                }
                if (data[id].coltype==2) {
                    tp=new int[3];
                    tp[0]=1;
                    tp[1]=2;
                    tp[2]=3;
                }
                if (data[id].coltype==3) {
                    tp=new int[3];
                    tp[0]=1;
                    tp[1]=2;
                    tp[2]=3;
                }
                if (data[id].coltype==4) {
                    tp=new int[1];
                    tp[0]=3;
                }
                if (data[id].coltype==5) {
                    tp=new int[2];
                    tp[0]=2;
                    tp[1]=3;
                }
                if (data[id].coltype==6) {
                    tp=new int[2];
                    tp[0]=2;
                    tp[1]=3;
                }
                break;
            case 3:
                if (data[id].coltype==0) {
                    tp=new int[3];
                    tp[0]=2;
                    tp[1]=3;
                    tp[2]=4;
                }
                if (data[id].coltype==1) {
                    tp=new int[1];
                    tp[0]=2;
                }
                if (data[id].coltype==2) {
                    tp=new int[2];
                    tp[0]=2;
                    tp[1]=3;
                }
                if (data[id].coltype==3) {
                    tp=new int[2];
                    tp[0]=2;
                    tp[1]=3;
                }
                if (data[id].coltype==4) {
                    tp=new int[1];
                    tp[0]=3;
                }
                if (data[id].coltype==5) {
                    tp=new int[2];
                    tp[0]=2;
                    tp[1]=3;
                }
                if (data[id].coltype==6) {
                    tp=new int[3];
                    tp[0]=2;
                    tp[1]=3;
                    tp[2]=4;
                }
                break;
            case 4: tp=new int[1];      //vorher links
                    tp[0]=3;
                    break;
            default: tp=new int[1];
                    tp[0]=0;
                    break;
        }
        //moegl dir holen
            if (tp.length>1) {
                // With several choices one is picked at random: getzfzahl(n)-1 is an index 0..n-1.
                dir=tp[getzfzahl(tp.length)-1];
            }
            else dir=tp[0];
        //neue id holen
        switch(dir) {
            //rechts
            case 1: newid=id+1;
                    // (newid+1)%elcountb==0 means newid is in the last column, which is never
                    // drawn.
                    if ((newid+1)%elcountb==0) return -1;
                    break;
            //unten
            case 2: newid=id+elcountb;
                    // Odd rows sit half a cell right, so from them down is one index further: id 7
                    // (row 1, column 1) with 6 columns goes to 14, not 13.
                    if (data[id].dropped) newid=newid+1;
                    if ((newid+1)%elcountb==0) return -1;
                    break;
            //links unten
            case 3: if (((id%elcountb)==0)&&(!data[id].dropped)) return -1;
                    newid=id+elcountb-1;
                    if (data[id].dropped) newid=newid+1;
                    if ((newid+1)%elcountb==0) return -1;
                    break;
            //links
            case 4: if ((id%elcountb)==0) return -1;
                    newid=id-1;
                    if ((newid+1)%elcountb==0) return -1;
                    break;
        }
         //ende hinter
        if (newid>elcount-1) return -1;
        if (newid<0) return -1;
        lastmove=dir;
        return newid;
    }
    /**
     * Finds the cell next to the empty element in a direction (1 left, 2 up, 3 right, 4 down), or
     * -1 at the grid edge or for any other direction; with the empty cell at 35 and 6 columns, up
     * gives 29 and right gives 36, where 36%6==0 returns -1.
     */
    protected int getMoveID(int direction) {
        int tmpid=-1;
        switch (direction) {
            //links
            case 1: 
                if ((elleerid%elcountb)==0) return -1;
                tmpid=elleerid-1;
                break;
            //hoch
            case 2: tmpid=elleerid-elcountb;
                    if (tmpid<0) return -1;
                    break;
            //rechts
            case 3: tmpid=elleerid+1;
                    if ((tmpid%elcountb)==0) return -1;
                    break;
            //runter
            case 4: tmpid=elleerid+elcountb;
                     if (tmpid>(elcount-1)) return -1;
                     break;
        }
        return tmpid;
    }
    public FElement getElement(int id) {
        return data[id];
    }
    /**
     * Draws the grey grid square, every cell in index order, then a win or loss word centred in
     * the grid for gsts 4 or 5.
     */
    public void ausgabe(Graphics g) {
        //grundgw
        g.setColor(150,150,150);
        g.fillRect(gx,gy,gw,gh);
        g.setColor(0,0,0);
        g.drawRect(gx,gy,gw,gh);
        
        // Only the result text uses this font; cells draw no label.
        g.setFont(Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD,Font.SIZE_LARGE));
        
        for(int i=0;i<data.length;i++) {
            getElement(i).printElement(g,i);
        }
        //winner muessen wir juhu schreiben
        if (gsts==4) {
            g.drawString("gewonnen",gx+gw/2,gy+gh/2,g.TOP|g.HCENTER); 
        }
        if (gsts==5) {
            g.drawString("verloren",gx+gw/2,gy+gh/2,g.TOP|g.HCENTER); 
        }
    }
    //liefert NewID
    protected int getMovedID(int direction) {
        // Unlike getnextpathid, a refused move returns markedid itself, which markmove reads as
        // staying put; directions are 1 right, 2 down, 3 down-left, 4 left.
        int tmpid=markedid;
        switch (direction) {
            //rechts
            case 1: tmpid=markedid+1;
                // Blocks entering the hidden last column: markedid 4 with 6 columns gives 5, and
                // 6%6==0, so the marker stays.
                if ((tmpid+1)%elcountb==0) tmpid=markedid;
                break;
            //unten
            case 2: tmpid=markedid+elcountb;
                if (data[markedid].dropped) tmpid=tmpid+1;
                // Past the last row the marker stays.
                if ((tmpid)>(elcount-1)) { tmpid=markedid; }
                // wenn rechter rand ueberspringen->error
                if (((tmpid+1)%elcountb)==0) { return markedid; }   //verhindere spring nach rechts
                break;
            //links unten
            case 3: if (((markedid)%elcountb)==0) {
                        if (data[markedid].dropped) {
                            tmpid=markedid;
                        }
                        else return markedid;
                    }
                    tmpid=markedid+elcountb-1; 
                    if (data[markedid].dropped) tmpid=tmpid+1;
                    if ((tmpid)>(elcount-1)) { tmpid=markedid; }
                    break;
            //links
            case 4: tmpid=markedid-1;
                    // Column 0 has no left neighbour.
                    if ((markedid%elcountb)==0) { 
                        tmpid=markedid;
                        break;
                    }
                    break;
        }
        return tmpid;
    }
    
    /**
     * Acts only while tracing (gsts 2 or 3) and returns 1 if the marker moved, 0 otherwise. A
     * visited cell off the path loses at once (gsts 5) and a path cell in the last row wins (gsts
     * 4); after either, further keys do nothing.
     */
    protected int markmove(int direction) {
        if ((gsts!=2)&&(gsts!=3)) return 0;
        int newid=-1;
        
        newid=getMovedID(direction);
        
        if (newid==markedid) { //stay
            oldmarkedid=markedid;
            return 0;
        }
        oldmarkedid=markedid;
        markedid=newid;
        // Visited cells are flagged whether right or wrong, so printElement can colour wrong ones
        // red.
        data[markedid].userselected=true;
        if (data[markedid].inpath==false) gsts=5;
         //ende ?
        if (data[markedid].inpath && data[markedid].lastrow) gsts=4;
        repaint();
        return 1;
    }
    
    /**
     * Swaps two cells and records id1 as the empty position, so the cell that is to become empty
     * must come first.
     */
    protected int switchen(int id1,int id2) {
        FElement tmp1=data[id1];
        FElement tmp2=data[id2];
        data[id2]=tmp1;
        data[id1]=tmp2;
        elleerid=id1;
        return 1;
    }
    
    /**
     * Slides the neighbour in the given direction into the empty spot and returns 0 if there is
     * none. The win check runs only in gsts 1, so mixen sets gsts to 0 to shuffle without it.
     */
    protected int move(int direction) {
        int newid=-1;
        //wo gehts hin (unten/oben/links/rechts)
        
        newid=getMoveID(direction);
        if (newid==-1) return 0;
        
        switchen(newid,elleerid);
        if (gsts==1) {
            if (winner()) { 
                gsts=2; 
                showWinnerInfo();
            }
            else repaint();
        }
        return 1;
    }
    /**
     * the game has been won!
     */
    protected boolean winner() {
        for(int i=0;i<elcount;i++) {
            if (data[i].dest!=i) return false;
        }
        return true;
    }
    /**
     * zeigt GewonnenText
     */
    protected void showWinnerInfo() {
        // Shown for 2 seconds, then the display returns to this canvas.
        Alert al=new Alert("WINNER","You are a Winner!",null,null);
        al.setTimeout(2000);
        disp.setCurrent(al,this);
    }
    /**
     * zeigt gui info an
     */
    protected void showInfo(String s) {
        // Like showWinnerInfo but with the given text for 5 seconds.
        Alert al=new Alert("WINNER",s,null,null);
        al.setTimeout(5000);
        disp.setCurrent(al,this);
    }
    
    /**
     * liefert eine zufallszahl 1-<grenze>
     */
    protected int getzfzahl(int g) {
        // A g of 0 makes the remainder throw ArithmeticException, so callers pass at least 1;
        // mixen's g of 4 gives directions 1..4.
        return (Math.abs(rand.nextInt())%g)+1;
    }
    /**
     * fuehrt anzahl zufaellige schiebezuege aus
     */
    protected void mixen(int anzahl) {
        // gsts 0 keeps move from checking for a win on each random step; the state returns to 1
        // afterwards.
        gsts=0;
        for(int i=0;i<anzahl;i++) {
            int dir=getzfzahl(4);
            move(dir);
        }
        gsts=1;
    }
    
    /**
     * Other keys do nothing, and markmove itself ignores keys outside the tracing states.
     */
    protected void keyPressed(int keycode) {
        switch(getGameAction(keycode)) {
            // Paths lead only down or sideways, so Up steps down-left. GAME_A to GAME_D
            // alternate between down-left and down.
            case UP: markmove(3);
                     break;
            case LEFT: markmove(4);
                     break;
            case RIGHT: markmove(1);
                     break;
            case DOWN: markmove(2);
                     break;
            case GAME_A: markmove(3);
                     break;
            case GAME_B: markmove(2);
                     break;
            case GAME_C: markmove(3);
                     break;
            case GAME_D: markmove(2);
                     break;
        }
    }
    
    /**
     * One grid cell: its label, starting index and kind, its path and visit flags, and layout
     * facts fixed from dest in the constructor.
     */
    class FElement {
        String anz;
        int dest;           //wohin er soll
        int typ;            //feldtyp 0=leer 1=frei
        boolean inpath=false;        //steht im richtigen pfad ?
        boolean userselected=false;  //wurde es angefahren ?
        boolean dropped=false;       //ungleiche X geht nur nach unten  0,
        boolean lastrow=false;
        int coltype=0;      //0=normale spalte
                            //1=spalte 0 gerade
                            //2=spalte 0 ungerade
                            //3=spalte 1 gerade
                            //4=spalte max-1 ungerade
                            //5=spalte max-1 gerade
                            //6=spalte max-2 ungerade
        PFGrid grid;
        
        public FElement(String anz,int dest,int typ,PFGrid grid) {
            this.anz=anz;
            this.dest=dest;
            this.typ=typ;
            this.grid=grid;
            // Odd rows are the shifted ones; dest 7 with 6 columns is row 1, so dropped is true.
            dropped=(((this.dest/elcountb)%2)==1);
            // coltype records nearness to an edge from column and row parity; later checks win on
            // narrow grids, so with 3 columns an even-row column 1 is also elcountb-2 and ends as
            // 5, not 3.
            if ((this.dest%elcountb)==0) {
                if (dropped==false) coltype=1;
                else coltype=2;
            }
            if (((this.dest%elcountb)==1)&&(dropped==false)) coltype=3;
            if ((this.dest%elcountb)==(elcountb-2)) {
                if (dropped) coltype=4;
                else coltype=5;
            }
            if (((this.dest%elcountb)==(elcountb-3))&&(dropped)) coltype=6;
            
            // With 6 columns and 6 rows, dest 30..35 form the last row.
            lastrow=((dest/elcountb)+1==elcounth);
        }
        //Gets ElementX
        protected int getX(int id) {
            int x=0,w=elw;

            // Column left edge plus a quarter cell; printElement adds another half cell for odd
            // rows.
            x=gx+((id%elcountb)*gw/elcountb)+(w/4);
            
            return x;
        }
        //Gets ElementY
        protected int getY(int id) {
            int y=0;
            //zeilenabstand auf 85% gestaucht
            y=gy+((85*((id/elcountb)*gh/elcounth))/100)+((elcounth/2)*elh/10);
            return y;
        }
        /**
         * Draws a filled circle for each non-empty cell, coloured by gsts and the cell's flags;
         * the empty cell draws nothing. Later colour checks override earlier ones, so a visited
         * off-path cell is red in any state.
         */
        public void printElement(Graphics g,int id) {
            int bgclr=0;
            int x,y,w,h;
            x=getX(id);
            y=getY(id);
            w=elw;
            h=elh;
            
            boolean letztespalte=(((id%elcountb)+1)==elcountb);
            //letzte spalte wird nicht gezeigt
            if (letztespalte) return;
            
            //aufgeschiebene
            boolean aufgeschoben=((((id)/elcountb)%2)==1);
            if (aufgeschoben) x=x+w/2;
            
            if (typ==1) {
                
                bgclr=16777215; //defaultfarbe weiss
                g.setColor(bgclr);
                // While gsts is 1 path cells are black; in states 2 and 3 unvisited path cells
                // look like any other white cell.
                if ((gsts==1)&&(inpath)) {
                    //schwarz, pfad
                    bgclr=0;
                }
                if ((gsts==2)&&(inpath)&&(userselected)) {
                    //gruen, user faehnt richtigem pfad nach
                    bgclr=65280; //gruen
                }
                if ((gsts==3)&&(inpath)&&(userselected)) {
                    //gruen, user noch auf dem richtigem pfad
                    bgclr=65280; //gruen
                }
                if ((gsts==4)&&(inpath)&&(userselected)) {
                    //gruen, user gewonnen
                    bgclr=65280; //gruen
                }
                if ((gsts==5)&&(inpath)&&(userselected)) {
                    //gruen, user verloren, bis dahin richtig
                    bgclr=65280; //gruen
                }
                if ((gsts==5)&&(inpath)&&(!userselected)) {
                    //richtigen pfad zeigen
                    bgclr=65535; //cyan
                }
                if ((!inpath)&&(userselected)) {
                    //falscher weg
                    bgclr=16711680; //rot
                }
                g.setColor(bgclr);
                g.fillArc(x,y,w,h,0,360);
                g.setColor(0);
                g.drawArc(x,y,w,h,0,360);
                // The marker is a blue ring: a blue disc with a disc in the cell colour, inset 3
                // pixels, drawn over it.
                if (markedid==id) {
                    g.setColor(255);
                    g.fillArc(x,y,w,h,0,360);
                    g.setColor(bgclr);
                    g.fillArc(x+3,y+3,w-6,h-6,0,360); 
                }
            }
            g.setColor(80,20,80);
        }

    }
}
