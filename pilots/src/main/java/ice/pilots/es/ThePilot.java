/*
 * Provides a console pilot that loads a script document's text into an editable area and evaluates
 * it on demand. createComponent builds the input area, the output area and the button. It must run
 * before parse, because parse appends each line of the source to that input area while firing
 * location and progress events through the context. Pressing the button sends the whole input text
 * to the context's ECMAScript scripter and appends any non-null result to the output area.
 */
package ice.pilots.es;

import com.dassault_systemes.catweb.base.awt.CATTextArea;

import ice.storm.ContentLoader;
import ice.storm.Pilot;
import ice.storm.Scripter;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class ThePilot extends Pilot implements ActionListener {
	
	private Panel panel;
	private TextArea inputArea;
	private TextArea outputArea;
	private Button evaluateButton;
	
	
	public Component createComponent() {
		panel = new Panel();
		panel.setLayout( new BorderLayout(0,0));
		inputArea = new CATTextArea(30,40);
		panel.add(inputArea, BorderLayout.CENTER);
		outputArea = new CATTextArea("Output\n",5,40);
		panel.add(outputArea, BorderLayout.NORTH);
		evaluateButton = new Button("--- Evaluate ---");
		evaluateButton.addActionListener(this);
		panel.add(evaluateButton, BorderLayout.SOUTH);
		return panel;
	}
	
	public void parse(ContentLoader loader) throws IOException {
		try {
			URL theURL = loader.getURL();
			String url = theURL.toExternalForm();
			context.firePropertyChange("location", null, url);
			int read = 0;
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(theURL.openStream()))) {
				String line = reader.readLine();
				while (line != null) {
					inputArea.append(line +"\n");
					read += line.length();
					// Interim progress uses -1 as the total, meaning the size is not yet known.
					// read counts characters per line without line terminators, so it is not a
					// byte count.
					context.firePropertyChange("contentLoadingProgress", null, url+" "+read+" -1");
					line = reader.readLine();
				}
			}
			// The final event repeats the count as the total, e.g. "<url> 120 120", which marks
			// loading as finished. A failed open or read goes to the engine, which reports it.
			context.firePropertyChange(
				"contentLoadingProgress", null,
				url+" "+ read +" "+ read);
		} catch (RuntimeException e) {
		}

	}

	public void actionPerformed(ActionEvent e) {
		// A null scripter means no ECMAScript engine is available, and the click then does
		// nothing.
		Scripter scrip = context.getScripter("ECMAScript");
		if(scrip != null){
			Object obj = scrip.eval(null,inputArea.getText(),"<ecmascript console>",0,this);
			if(obj != null)
				outputArea.append( obj.toString() + "\n");
		}
	}
}
