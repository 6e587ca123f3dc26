/*
 * Loads a photo, shrinks it to a 64 by 64 grid and turns each pixel's red, green and blue values
 * into an x, y, z point, then draws those points as a triangle mesh that turns with the mouse.
 * setup and getimagedata fill the shared colour and position arrays, which draw reads each frame
 * through drawsculpt and drawtri3d. A click cycles three render modes, and a click on the load
 * button opens a file chooser whose image replaces the photo and rebuilds the arrays.
 */
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import processing.core.PApplet;
import processing.core.PImage;

public class cel_sculptpreview extends PApplet {

	//This class loads a sculptmap image and displays it in 3D.

	PImage photo;
	PImage loadbutton;
	PImage abouttxt;
	/**
	 * sx and sy hold the mouse offset from the centre, halved; their start values are replaced on
	 * the first frame.
	 */
	int mx, my, sx=140, sy=120, midx, midy;
	/**
	 * zangle grows each frame by sx/1000, so the spin about Z keeps going while the mouse stays
	 * off centre.
	 */
	float zangle, zpos=350;
	int sculptsize=64;
	/**
	 * Flat row-major arrays of sculptsize*sculptsize entries; entry i*sculptsize+j is grid row i,
	 * column j.
	 */
	int sculptr[], sculptg[], sculptb[];
	float spx[], spy[], spz[];
	/**
	 * 0 fills each triangle with its grid colour, 1 with light grey, 2 draws grey edges with no
	 * fill.
	 */
	int renderMode;
	/**
	 * Divisor that maps a channel value 0..255 to a coordinate from (0-128)/5.5, about -23.3, to
	 * (255-128)/5.5, about 23.1.
	 */
	float scaler;

	public void setup(){
		photo = loadImage("data/juicer.jpg");
		loadbutton=loadImage("data/loadbutton.png");
		abouttxt=loadImage("data/text.png");
		// The arrays must exist before getimagedata below writes into them.
		sculptr=new int[sculptsize*sculptsize];
		sculptg=new int[sculptsize*sculptsize];
		sculptb=new int[sculptsize*sculptsize];
		spx=new float[sculptsize*sculptsize];
		spy=new float[sculptsize*sculptsize];
		spz=new float[sculptsize*sculptsize];
		renderMode=0;
		scaler=5.5f;
		size(500, 500, OPENGL);
		midx=width/2;
		midy=height/2;
		noStroke();
		getimagedata();
	}

	public void draw(){
		background(0,0,50);
		lights();
		fill(255,255,255,255);
		image(photo, 0, 0);
		image(loadbutton, width-97, 1);
		image(abouttxt, width-338, height-15);
		translate(midx, midy, zpos);
		mx=mouseX;
		my=mouseY;
		// Both branches reduce to (mx-midx)/2; with midx 250, mx 350 gives sx 50 and mx 150 gives
		// -50.
		if(mx>midx){
			sx=-((midx-mx)/2);
		}
		else{
			sx=(mx-midx)/2;
		}
		if(my>midy){
			sy=-((midy-my)/2);
		}
		else{
			sy=(my-midy)/2;
		}
		zangle+=(((float) sx)/1000);
		// sy 50 tilts X by 0.6+50/40 = 1.85 radians; with the mouse at the centre only the fixed
		// 0.6 tilt remains on both axes.
		rotateX(0.6f+(((float) sy)/40));
		rotateY(0.6f+(((float) sx)/40));
		rotateZ(zangle);
		pushMatrix();
		drawsculpt();
		popMatrix();
	}

	public void mousePressed(){
		// Cycles 0, 1, 2, 0 on successive clicks.
		renderMode+=1;
		if(renderMode>2){renderMode=0;}
		// mx and my are the values from the last draw(); a click on the button also advances the
		// mode, but a successful load resets it to 0. The chooser opens after this frame, on the Swing
		// event thread, as a modal dialog inside the frame's display call takes no input.
		if((mx>(width-97))&&(my<20)){SwingUtilities.invokeLater(() -> loadnewimage());}
	}

	public void loadnewimage(){
		try {
			// A failed look-and-feel change is only printed; the chooser still opens.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception e) {
			e.printStackTrace();
		}
		JFileChooser chooser = new JFileChooser();
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION){
			PImage loaded = loadImage(chooser.getSelectedFile().getPath());
			// Photo, sculpt data and mode change only when loadImage returns an image.
			if(loaded != null){
				photo = loaded;
				getimagedata();
				renderMode=0;
			}
		}
	}

	/**
	 * Scales photo to sculptsize by sculptsize, so entry i*sculptsize+j of photo.pixels is row i,
	 * column j.
	 */
	public void getimagedata(){
		// Resizes photo in place, so draw afterwards shows the 64 by 64 version at the corner.
		photo.resize(sculptsize, sculptsize);
		image(photo, 0, 0, sculptsize, sculptsize);
		for(int i=0; i<sculptsize; i++){
			for(int j=0; j<sculptsize; j++){
				sculptr[i*sculptsize+j] = (photo.pixels[i*sculptsize+j] >> 16) & 0xFF;
				sculptg[i*sculptsize+j] = (photo.pixels[i*sculptsize+j] >> 8) & 0xFF;
				sculptb[i*sculptsize+j] = photo.pixels[i*sculptsize+j] & 0xFF;
			}
		}
		for(int i=0; i<sculptsize; i++){
			for(int j=0; j<sculptsize; j++){
				// Red sets x, green y and blue z, each centred on 128 and divided by scaler.
				spx[i*sculptsize+j]=((sculptr[i*sculptsize+j]-128)/scaler);
				spy[i*sculptsize+j]=((sculptg[i*sculptsize+j]-128)/scaler);
				spz[i*sculptsize+j]=((sculptb[i*sculptsize+j]-128)/scaler);
			}
		}
	}

	public void drawsculpt(){
		if(renderMode==0){noStroke();}
		if(renderMode==1){noStroke();}
		if(renderMode==2){stroke(155, 155, 155);}
		pushMatrix();
		//Shape mode: vertices are sent in groups of three
		beginShape(TRIANGLES);
		// Stops two rows short so that row i+1 stays in range; each cell adds triangles (i,j),
		// (i,j+1), (i+1,j) and (i,j+1), (i+1,j+1), (i+1,j). At j = sculptsize-1, j+1 falls on the
		// first entry of the next row.
		for(int i=0; i<(sculptsize-2); i++){
			for(int j=0; j<sculptsize; j++){
				if(renderMode==0){fill(sculptr[i*sculptsize+j], sculptg[i*sculptsize+j], sculptb[i*sculptsize+j], 255);}
				if(renderMode==1){fill(225, 225, 225, 255);}
				if(renderMode==2){noFill();}
				if(renderMode==0){fill(sculptr[i*sculptsize+j], sculptg[i*sculptsize+j], sculptb[i*sculptsize+j], 255);}
				drawtri3d(spx[i*sculptsize+j], spy[i*sculptsize+j], spz[i*sculptsize+j], spx[i*sculptsize+j+1], spy[i*sculptsize+j+1], spz[i*sculptsize+j+1], spx[i*sculptsize+j+sculptsize], spy[i*sculptsize+j+sculptsize], spz[i*sculptsize+j+sculptsize]);
				drawtri3d(spx[i*sculptsize+j+1], spy[i*sculptsize+j+1], spz[i*sculptsize+j+1], spx[i*sculptsize+j+sculptsize+1], spy[i*sculptsize+j+sculptsize+1], spz[i*sculptsize+j+sculptsize+1], spx[i*sculptsize+j+sculptsize], spy[i*sculptsize+j+sculptsize], spz[i*sculptsize+j+sculptsize]);
			}
		}
		//Fill in the bottom of the sculpt volume
		int i=sculptsize-2;
		for(int j=0; j<sculptsize; j++){
			if(renderMode==0){fill(sculptr[i*sculptsize+j], sculptg[i*sculptsize+j], sculptb[i*sculptsize+j], 255);}
			if(renderMode==1){fill(225, 225, 225, 255);}
			if(renderMode==2){noFill();}
			drawtri3d(spx[i*sculptsize+j], spy[i*sculptsize+j], spz[i*sculptsize+j], spx[i*sculptsize+j+1], spy[i*sculptsize+j+1], spz[i*sculptsize+j+1], spx[i*sculptsize+j+sculptsize], spy[i*sculptsize+j+sculptsize], spz[i*sculptsize+j+sculptsize]);
		}
		i=sculptsize-2;
		for(int j=0; j<(sculptsize-1); j++){
			if(renderMode==0){fill(sculptr[i*sculptsize+j], sculptg[i*sculptsize+j], sculptb[i*sculptsize+j], 255);}
			if(renderMode==1){fill(225, 225, 225, 255);}
			if(renderMode==2){noFill();}
			drawtri3d(spx[i*sculptsize+j+1], spy[i*sculptsize+j+1], spz[i*sculptsize+j+1], spx[i*sculptsize+j+sculptsize], spy[i*sculptsize+j+sculptsize], spz[i*sculptsize+j+sculptsize], spx[i*sculptsize+j+sculptsize+1], spy[i*sculptsize+j+sculptsize+1], spz[i*sculptsize+j+sculptsize+1]);
		}
		//Fill in the top of the sculpt volume
		i=0;
		for(int j=0; j<sculptsize; j++){
			if(renderMode==0){fill(sculptr[i*sculptsize+j], sculptg[i*sculptsize+j], sculptb[i*sculptsize+j], 255);}
			if(renderMode==1){fill(225, 225, 225, 255);}
			if(renderMode==2){noFill();}
			// Joins each top-row edge to entry 32, which is row 0, column 32.
			drawtri3d(spx[i*sculptsize+j], spy[i*sculptsize+j], spz[i*sculptsize+j], spx[i*sculptsize+j+1], spy[i*sculptsize+j+1], spz[i*sculptsize+j+1], spx[32], spy[32], spz[32]);
		}
		i=sculptsize-2;
		for(int j=0; j<sculptsize; j++){
			if(renderMode==0){fill(sculptr[i*sculptsize+j], sculptg[i*sculptsize+j], sculptb[i*sculptsize+j], 255);}
			if(renderMode==1){fill(225, 225, 225, 255);}
			if(renderMode==2){noFill();}
			// Joins each edge of row sculptsize-2 to entry sculptsize*sculptsize-32, which for 64
			// is 4064, row 63, column 32.
			drawtri3d(spx[i*sculptsize+j], spy[i*sculptsize+j], spz[i*sculptsize+j], spx[i*sculptsize+j+1], spy[i*sculptsize+j+1], spz[i*sculptsize+j+1], spx[(sculptsize*sculptsize)-32], spy[(sculptsize*sculptsize)-32], spz[(sculptsize*sculptsize)-32]);
		}
		endShape();
		popMatrix();
	}

	/**
	 * Emits three vertices; inside beginShape(TRIANGLES) each call makes one triangle, so it is
	 * only called between beginShape and endShape.
	 */
	public void drawtri3d(float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3){
		vertex(x1, y1, z1);
		vertex(x2, y2, z2);
		vertex(x3, y3, z3);
	}


	static public void main(String args[]) {
		// The string must match this class's name for PApplet to start it.
		PApplet.main(new String[] { "cel_sculptpreview" });
	}

}
