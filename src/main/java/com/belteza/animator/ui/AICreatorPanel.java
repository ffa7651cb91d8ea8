/*
 * Asks a remote AI service, through the engine bridge, to produce a camera path. It captures a
 * screenshot and the current camera state, builds a text prompt from them plus the user's
 * description and frame count, and sends both from a background long-running process. On success
 * the raw JSON reply is kept in json and the parent dialog is hidden; getCameraFrames then turns
 * that reply into CameraFrame objects. Credits are reread from the bridge before and after each
 * request and shown in the label. lrp is static, so only one generation can be listed as running
 * at a time across all panels.
 */
package com.belteza.animator.ui;

import com.belteza.animator.data.camera.CameraFrame;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.local.LocalViewer;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.api.ui.helpers.LongRunningProcess;
import com.belteza.api.ui.helpers.LongRunningProcesses;
import com.belteza.api.ui.view.ViewTracker;
import com.belteza.api.xstreamengine.XStreamEngineBridge;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;

public class AICreatorPanel extends javax.swing.JPanel{

    /**
     * Static and shared by every panel; it keeps its last reference after the job ends, which is
     * why the check below uses the process list rather than null.
     */
    private static LongRunningProcess lrp = null;
    /**
     * Last credit count read from the bridge; it is static, so all panels show the same figure.
     */
    private static int credits = 0;
    /**
     * Raw reply from the last successful request; an empty value makes getCameraFrames return an
     * empty list.
     */
    private String json = "";
    private JDialog parentDialog;
    
    public AICreatorPanel(JDialog parent) {
        initComponents();
        parentDialog = parent;
        
        credits = XStreamEngineBridge.INSTANCE.getCredits();
        refreshCreditUI();
        
        generateButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                generateFrames();
            }
        });
        
    }
    
    /**
     * Encodes the screenshot as PNG and then Base64. If encoding throws, the exception is printed
     * and an empty string is returned, and the caller still sends it.
     */
    private static String imgToBase64String(BufferedImage img) {
    	ByteArrayOutputStream os = new ByteArrayOutputStream();
    	String result = "";
    	try
    	{
    		// Writing the image to a ByteArrayOutputStream in PNG format
        	ImageIO.write(img, "png", os);
        	
        	// Converting the bytes into a Base64 encoded string
        	result = Base64.getEncoder().encodeToString(os.toByteArray());
    	}
    	catch (IOException ioe)
    	{
    		System.out.println(ioe.toString());
    	}
    	
        return result;
    }

    private void generateFrames() {
    	// Cleared first so that a rejected or failed attempt leaves no stale result for
    	// getCameraFrames.
    	json = "";
        // Update credits from bridge
        credits = XStreamEngineBridge.INSTANCE.getCredits();
        // At least one credit is required, and the count is reread from the bridge rather than
        // taken from the cached field.
        if (credits >= 1) {
            // Blocks a second request while the previous process is still registered; the finally
            // block's removal is what reopens this path.
            if(!LongRunningProcesses.contains(lrp)) {
            	lrp = new LongRunningProcess() {
                    
                    @Override
                    public void run() {
                        try {
                            LayoutHelper.setProcessing(true, "Generating Camera Path...");
                            
                            BufferedImage tScreenshot;
                            // This cast assumes the rendering component is a LocalViewer; any
                            // other type throws inside the try and ends in the error dialog.
                            LocalViewer lv = (LocalViewer)RenderSettings.getRenderingComponent();
                            tScreenshot = lv.grabFrame(true);
                        	Vec4 screenCenter = LocationHelper.getCenterPositionAsVector();
                            Vec4 cameraPosition = RenderSettings.getCurrentCamera().eye;
                        	Vec4 cameraUp = RenderSettings.getCurrentCamera().up;
                        	Vec4 rotateUp = RenderSettings.getCurrentCamera().getRotateUpVector();
                        	// The spinner value (default 10, minimum 1) is passed to the prompt
                        	// directly as the number of keyframes to generate.
                        	int framesRequired = (int)durationSpinner.getValue();
                            
                            // Detailed prompt for Gemini
                        	String text = "ROLE: You are an expert 3D Cinematographer and Spatial Reasoning Engine.\n" +
                        			"TASK: Generate "+framesRequired+" cinematic keyframes for a 3D camera path based on a user's intent and a provided image.\n" +
                        			"\n" +
                        			"GROUNDING RULES:\n" +
                        			"1. First, identify the Primary Subject in the image. \n" +
                        			"2. Output its 2D coordinates in [ymin, xmin, ymax, xmax] format (normalized 0-1000).\n" +
                        			"3. Map these 2D coordinates to the provided 3D 'cameraTarget' to establish a world-space anchor.\n" +
                        			"\n" +
                        			"CINEMATOGRAPHY CONSTRAINTS:\n" +
                        			"- RADIUS LOCK: If the intent is an Orbit, calculate the distance (R) between the current cameraPosition and the Subject. Maintain R within 2% variance.\n" +
                        			"- VELOCITY: Ensure the angular change between frames is consistent (e.g., 360/10 = 36 degrees per frame).\n" +
                        			"- UP-AXIS: The 'upX, upY, upZ' must be strictly normalized. If the path is a horizontal orbit, the Up vector should remain consistent with the world's gravity axis.\n" +
                        			"- FOV: Avoid sudden FOV jumps unless a Crash Zoom is requested.\n" +
                        			"\n" +
                        			"USER DESCRIPTION:\n" +
                        			aiTextArea.getText()+
                        			"\n" +
                        			"CURRENT STATE:\n" +
                        			"TARGET: (" + screenCenter.x+ "," + screenCenter.y + "," + screenCenter.z + ").\n" +
                        			"CAM UP: ("+ cameraUp.x + "," + cameraUp.y + "," + cameraUp.z + ").\n"+
                        			"GRAVITY UP: ("+ rotateUp.x + "," + rotateUp.y + "," + rotateUp.z + ").\n"+
                        			"CAM POS: (" + cameraPosition.x + "," + cameraPosition.y + "," + cameraPosition.z + ").\n" +
                        			"FOV: " + ViewTracker.getFOV()+ "\n" +
                        			"\n" +
                        			"OUTPUT FORMAT:\n" +
                        			"Return a JSON object following the user's schema. Use the thinking phase to verify the trigonometry of each XYZ point before finalizing the response.";
                        	
                        	// The image and the prompt are sent as byte arrays with explicit
                        	// lengths; getBytes and the reply decoding both use the platform
                        	// default charset.
                        	String base64String = imgToBase64String(tScreenshot);
                        	// Fixed 10 MiB reply buffer; the bridge returns the number of bytes
                        	// written, and anything not positive is treated as failure.
                        	byte[] resultBuffer = new byte[10*1024*1024];
                        	int resultSize = XStreamEngineBridge.INSTANCE.CameraPathAI(
                            		base64String.getBytes(), base64String.getBytes().length, 
                            		text.getBytes(), text.getBytes().length, resultBuffer);
                            if(resultSize > 0) {
                            	// Refresh credits after the request
                            	credits = XStreamEngineBridge.INSTANCE.getCredits();
                            	// Only bytes 0 to resultSize are decoded. For example, a 2048-byte
                            	// reply gives a 2048-byte string and the rest of the buffer is
                            	// ignored.
                            	json = new String(resultBuffer, 0, resultSize);
                            	// Hiding the parent dialog happens only on this success path; json
                            	// stays set so the frames can be read afterwards.
                            	parentDialog.setVisible(false);
                            }
                            else
                            {
                            	JOptionPane.showMessageDialog(LayoutHelper.getMainFrame(), 
                                        "AI Error. Please try again.", 
                                        "Arena Intelligence", 
                                        JOptionPane.ERROR_MESSAGE);
                            }
                        } catch (Exception e) {e.printStackTrace();
                            JOptionPane.showMessageDialog(LayoutHelper.getMainFrame(), 
                                "AI Error. Please try again.", 
                                "Arena Intelligence",
                                JOptionPane.ERROR_MESSAGE);
                        } finally {
                            ((LocalViewer)RenderSettings.getRenderingComponent()).setupFrame(-1, -1);
                            // Runs on success, failure or exception. The viewer frame setup is
                            // reset first, then the process is deregistered so the next generate
                            // call passes the contains check, then the busy state and the credit
                            // label are restored.
                            LongRunningProcesses.removeLongRunningProcess(lrp);
                            LayoutHelper.setProcessing(false, "");
                            refreshCreditUI();
                        }
                    }
                };
                // Submission returns at once and run executes later, so the refresh at the end of
                // this method shows the credits read before the request.
                LongRunningProcesses.submitLongRunningProcess(lrp);
            } else {
                JOptionPane.showMessageDialog(LayoutHelper.getMainFrame(), 
                    "Please wait for previous job to finish.", 
                    "Arena Intelligence",
                    JOptionPane.WARNING_MESSAGE);
            }
        } else {
            JOptionPane.showMessageDialog(LayoutHelper.getMainFrame(), 
                "Insufficient Credits.", "Arena Intelligence", JOptionPane.WARNING_MESSAGE);
        }
        refreshCreditUI();
    }
    
    /**
     * Expects a root object with an integer totalFrames and a frames array whose items hold
     * locX/Y/Z, tarX/Y/Z, upX/Y/Z and fov. For example, two items give two frames. Spline and
     * easing keep their constructor defaults, 0.25 and 0.
     */
    public List<CameraFrame> getCameraFrames(BundleContext context) {
        List<CameraFrame> frames = new ArrayList<>();
        if(!json.isEmpty()) {
        	try {
                System.out.println(json);
                JSONObject root = new JSONObject(json);
                // The value is discarded; this call only makes parsing fail when the key is absent
                // or not an integer.
                root.getInt("totalFrames");
                JSONArray framesArray = root.getJSONArray("frames");
                for (int i = 0; i < framesArray.length(); i++) {
                    JSONObject f = framesArray.getJSONObject(i);
                    // The constructor first copies the live camera; the four setters below then
                    // replace those values from the reply.
                    CameraFrame frame = new CameraFrame(context);
                    
                    frame.SetCameraPosition(new Vec4(f.getDouble("locX"), f.getDouble("locY"), f.getDouble("locZ")));
                    frame.SetCameraTarget(new Vec4(f.getDouble("tarX"), f.getDouble("tarY"), f.getDouble("tarZ")));
                    frame.SetCameraUp(new Vec4(f.getDouble("upX"), f.getDouble("upY"), f.getDouble("upZ")));
                    frame.SetFOV((float)f.getDouble("fov"));
                    frames.add(frame);
                }
                System.out.println("Successfully parsed " + frames.size() + " frames.");
            } catch (Exception e) {
                System.err.println("Error parsing Gemini JSON: " + e.getMessage());
                e.printStackTrace();
                // Any missing key or malformed item discards the frames parsed so far, so the
                // result is all or nothing.
                frames.clear();
            }
        }
        return frames;
    }

    private void refreshCreditUI() {
        // Shows the cached count only; it does not query the bridge.
        creditLabel.setText(credits + "");
    }

    private void initComponents() {

        aiProgress = new javax.swing.JProgressBar();
        jPanel1 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        aiTextArea = new javax.swing.JTextArea();
        jPanel2 = new javax.swing.JPanel();
        jPanel3 = new javax.swing.JPanel();
        generateButton = new javax.swing.JButton();
        creditLabel = new javax.swing.JLabel();
        durationSpinner = new javax.swing.JSpinner();
        jLabel1 = new javax.swing.JLabel();

        setLayout(new java.awt.BorderLayout());
        add(aiProgress, java.awt.BorderLayout.SOUTH);

        jPanel1.setLayout(new java.awt.BorderLayout());

        jScrollPane1.setBorder(javax.swing.BorderFactory.createTitledBorder("Scene Description"));

        aiTextArea.setColumns(1);
        aiTextArea.setLineWrap(true);
        aiTextArea.setRows(5);
        aiTextArea.setText("Create a smooth 360 degree orbit around the central object with the start and end frame being the same position.");
        aiTextArea.setToolTipText("");
        jScrollPane1.setViewportView(aiTextArea);

        jPanel1.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        jPanel2.setLayout(new java.awt.BorderLayout());

        jPanel3.setLayout(new java.awt.BorderLayout(5, 5));

        generateButton.setText("Generate");
        jPanel3.add(generateButton, java.awt.BorderLayout.LINE_END);

        creditLabel.setText("0");
        jPanel3.add(creditLabel, java.awt.BorderLayout.CENTER);

        jPanel2.add(jPanel3, java.awt.BorderLayout.EAST);

        // Starts at 10 with minimum 1, step 1 and no maximum, since the upper bound is null.
        durationSpinner.setModel(new javax.swing.SpinnerNumberModel(10, 1, null, 1));
        jPanel2.add(durationSpinner, java.awt.BorderLayout.LINE_START);

        jLabel1.setText(" Duration (seconds)");
        jPanel2.add(jLabel1, java.awt.BorderLayout.CENTER);

        jPanel1.add(jPanel2, java.awt.BorderLayout.SOUTH);

        add(jPanel1, java.awt.BorderLayout.CENTER);
    }
    private javax.swing.JProgressBar aiProgress;
    private javax.swing.JTextArea aiTextArea;
    private javax.swing.JLabel creditLabel;
    private javax.swing.JSpinner durationSpinner;
    private javax.swing.JButton generateButton;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JScrollPane jScrollPane1;
}
