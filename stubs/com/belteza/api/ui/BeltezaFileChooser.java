// Stand-in for the Belteza viewer's BeltezaFileChooser: a file chooser filtered on one extension (".*" = all).
package com.belteza.api.ui;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class BeltezaFileChooser extends JFileChooser {

    public BeltezaFileChooser(String extension, Class<?> owner) {
        if (!extension.equals(".*")) {
            setFileFilter(new FileNameExtensionFilter(extension, extension.substring(1)));
        }
    }
}
