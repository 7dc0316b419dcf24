/*
 * Opens a popup owned by the main stage that follows a running calculation task and lets the user
 * abort it. The progress bar, message label and window title are bound to the task's progress,
 * message and title properties, while a one-second timeline updates an elapsed-time label. Before
 * setFinished is called, close() aborts: it removes running containers, interrupts and joins the
 * calculation thread on a background thread, then finishes the window in the aborted state. After
 * setFinished, close() just closes the window. setLogDisplay adds a coloured, auto-scrolling log
 * view that is fed by changes to the task message.
 */
package tno.geoenergy.gui;

import java.io.IOException;
import java.util.List;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;
import javafx.util.Duration;

import logging.LogConfiguration;
import logging.Logger;

import tno.geoenergy.data.ANSIColors;
import tno.geoenergy.util.DockerCommands;

/**
 * Popup window that tracks the progress of a calculation.
 */
public class ProgressWindow {
	private final Logger logger;
	
	private final Stage mainStage;
	private final Stage progressStage;
	private ScrollPane progressScroll;
	private final GridPane gridPane;
	private final Label timerLabel;
	private final long start;
	private long elapsed;
	private final Timeline timeline;
	private final Button cancelButton;
	private final Button openLogButton;
	private final Thread calcThread;
	/**
	 * Stays false until setFinished runs; close() uses it to choose between aborting the
	 * calculation and closing the window.
	 */
	boolean taskFinished = false;
	/**
	 * Holds the colour code of the last coloured log fragment between message updates, so text
	 * that carries no code of its own keeps that colour.
	 */
	private String currentLogANSIColor = "[0m";
	
	private final Task<Object> calcTask;

	private static final double WIDTH = 600;
	private static final double HEIGHT = 150;
	private static final double LOGWIDTH = 800;
	private static final double LOGHEIGHT = 800;
	
	public static final String FINISHEDHEADER = "========== FINISHED ==========";
	public static final String ABORTINGHEADER = "========== ABORTING... ==========";
	public static final String ABORTEDHEADER = "========== ABORTED ==========";
	public static final String ERRORHEADER = "========== ERROR ==========";
	
	/**
	 * The word logged when the window is closed; setFinished changes it to "finished" only when
	 * there were no errors.
	 */
	private String closingConsoleText = "aborted";
	
	/**
     * Constructor for ProgressWindow
     */
	public ProgressWindow(Stage mainStage, Task<Object> task, Thread thread, LogConfiguration logConfiguration, Logger logger) {
		this.mainStage = mainStage;
		this.calcTask = task;
		this.calcThread = thread;
		this.logger = logger;

		ProgressBar progressBar = new ProgressBar();
		progressBar.prefWidthProperty().bind(mainStage.widthProperty());
		progressBar.progressProperty().unbind();
		progressBar.progressProperty().bind(task.progressProperty());
		Label progressLabel = new Label();
		progressLabel.textProperty().unbind();
		progressLabel.textProperty().bind(task.messageProperty());
		// Turns the message red and bold while the task title equals ERRORHEADER, the same header
		// ProgressTrackerFX sets on errors.
		progressLabel.styleProperty().bind(Bindings
				.when(task.titleProperty().isEqualTo(ERRORHEADER))
				.then("-fx-text-fill: red; -fx-font-weight: bold")
				.otherwise(""));
		
		progressScroll = new ScrollPane();
		progressScroll.setFitToHeight(true);
		progressScroll.setContent(progressLabel);
		progressScroll.setStyle("-fx-padding: 0; -fx-background-insets: 0");
		progressScroll.setFitToHeight(false);
		progressScroll.setFitToWidth(false);
		progressScroll.setPrefHeight(75);
		
		// Set up a timeline that counts up every second
		timerLabel = new Label();
		start = System.currentTimeMillis();		
		timeline = new Timeline( 
		  new KeyFrame( Duration.seconds( 1 ), ae -> {
		    // Example: 3,725,000 ms gives 3725000/3600000 = 1 h, 62 % 60 = 2 m and 3725 % 60 = 5
		    // s, shown as "1h : 02m : 05s".
		    elapsed = System.currentTimeMillis() - start;
		    timerLabel.setText(String.format(
		      "calculation time:  %dh : %02dm : %02ds",
		      (int) ((elapsed / (1000 * 60 * 60))),
		      (int) ((elapsed / (1000 * 60) % 60)), 
		      (int) ((elapsed / 1000) % 60)));
		}));
		// Keeps running until setFinished stops the timeline.
		timeline.setCycleCount( Animation.INDEFINITE );
		timeline.play();
		
		cancelButton = new Button("Abort calculation");
		// The same button aborts before the task finishes and closes the window afterwards,
		// because setFinished relabels it "Close" and close() branches on taskFinished.
		cancelButton.setOnAction(e -> {
			 close();
			 logger.info("\n=====  Calculation "+closingConsoleText+"  =====\n");
		});
		
		openLogButton = new Button("Open logfile");
		openLogButton.setDisable(true); // Disable until calculation finished
		openLogButton.setOnAction(e -> {
			try {
			    // Starts an external process with the log file name as its argument; any exception
			    // from starting it is logged and shown in an error dialog.
			    new ProcessBuilder("explorer", logConfiguration.getLogFileName()).start();
			}
			catch (Exception ex) {
				logger.error("Failed to open file: " + logConfiguration.getLogFileName() + " - Exception: " + ex );
				Alert alert = new Alert(Alert.AlertType.ERROR);
				alert.setTitle("Error");
				alert.setHeaderText("Unable to open the logfile: " + ex);
				alert.showAndWait();
			}
		});
		
		GridPane bottomPane = new GridPane();
		// Arguments are min, preferred and max width; -1 leaves the size to be computed. Only the
		// middle column grows, so extra width goes between the progress bar and the cancel button.
		ColumnConstraints col1 = new ColumnConstraints(170, -1, -1);
		ColumnConstraints col2 = new ColumnConstraints(90, -1, Double.MAX_VALUE);
		col2.setHgrow(Priority.ALWAYS);
		ColumnConstraints col3 = new ColumnConstraints(110, -1, -1);
		bottomPane.getColumnConstraints().addAll(col1, col2, col3);
		bottomPane.add(timerLabel, 0, 0);
		bottomPane.add(progressBar, 0, 1);
		bottomPane.add(openLogButton, 1, 1);
		bottomPane.add(cancelButton, 2, 1);
		bottomPane.setHgap(5);
		
		gridPane = new GridPane();
		GridPane.setFillWidth(gridPane, true);
		gridPane.setHgap(10);
		gridPane.setVgap(10);
		gridPane.setPadding(new Insets(10, 10, 10, 10));
		gridPane.add(progressScroll, 0, 0);
		gridPane.add(bottomPane, 0, 1);
		
		gridPane.prefWidthProperty().bind(mainStage.widthProperty());
		bottomPane.prefWidthProperty().bind(gridPane.widthProperty());
		
		progressStage = new Stage();
		progressStage.initOwner(mainStage);
		// Requires the main stage to have at least one icon; otherwise get(0) throws.
		progressStage.getIcons().add(mainStage.getIcons().get(0));
		progressStage.titleProperty().unbind();
		progressStage.titleProperty().bind(task.titleProperty());
		progressStage.setScene(new Scene(gridPane, WIDTH, HEIGHT));
		// Centres the popup on the main stage, for example x = mainX + mainWidth/2 - 300 for the
		// 600-pixel width.
		progressStage.setX(mainStage.getX()+mainStage.getWidth()/2 - WIDTH/2);
		progressStage.setY(mainStage.getY()+mainStage.getHeight()/2 - HEIGHT/2);
		
		progressStage.setOnCloseRequest(event -> {
			close();
			logger.info("\n=====  Calculation "+closingConsoleText+"  =====\n");
		});
			
		progressStage.show();
	}
	
	public void close() {
		if (!taskFinished) {
			cancelButton.setText("Aborting...");
			cancelButton.setDisable(true);
			progressStage.titleProperty().unbind();
			// The title must be unbound first, because setting a bound property throws.
			progressStage.titleProperty().set(ABORTINGHEADER);
			// Set before the containers are removed, so the failure that follows counts as an abort.
			MainProjectFX.calcUserAbort = true;

			// The removal and the wait for the calculation run on a thread of their own, so the
			// window stays responsive and shows the aborting title meanwhile.
			Thread abortThread = new Thread(() -> {
				if(Runtime.getRuntime() != null) {
					try {
						if(DockerCommands.getRunningContainers() != null) {
							// The commands are chained with &&, so container removal only starts
							// if the docker info probe and the test-image command succeed, and the
							// chain stops at the first command that fails.
							StringBuilder cmdRemoveContainer = new StringBuilder("cmd /c docker info >nul 2>nul  && " + DockerCommands.TEST_IMAGE);
							for (String containerName : DockerCommands.getRunningContainers()) {
								cmdRemoveContainer.append(" && " + DockerCommands.removeContainer(containerName));
							}
							// Waits for the removal commands to finish before the calculation
							// thread is interrupted.
							Runtime.getRuntime().exec(cmdRemoveContainer.toString()).waitFor();
						}
					} catch (IOException | InterruptedException ioe ) {
						logger.error("Ex", ioe);
					}
				}				

				// The interrupt asks the calculation thread to stop, and the join below waits
				// until it has ended.
				calcThread.interrupt();
				try {
					// Blocks this thread until the calculation thread has ended.
					calcThread.join();
				}
				 catch(InterruptedException e){
					 logger.error("join Interrupted Excep");
					 logger.error("Ex", e);
				}	
				// UI changes are handed to the FX thread. setFinished(false) marks the window
				// finished and aborted, so the next click on the button closes the window; the
				// ABORTED title is then set over the abort header.
				Platform.runLater(() -> {
					setFinished(false);
					progressStage.titleProperty().set(ABORTEDHEADER);
					cancelButton.setDisable(false);
				});
			}, "abort");
			// As a daemon, this thread does not keep the JVM alive if the application exits during
			// an abort.
			abortThread.setDaemon(true);
			abortThread.start();
		} else {
			// After the task has finished, the popup closes and the default cursor is restored on
			// the main scene.
			progressStage.close();
			mainStage.getScene().getRoot().setCursor(Cursor.DEFAULT);    		
		}
	}
	
	/**
     * Add progress window text
     */
	public void setLogDisplay() {
		TextFlow logTextFlow = new TextFlow();
		ObservableList<Node> testFlowList = logTextFlow.getChildren();			
		
		// Gets the added text by removing the old message from the new one, which matches messages
		// that grow by appending, as in ProgressTrackerFX.addLogText.
		calcTask.messageProperty().addListener((obs, oldValue, newValue) -> {
			String newText = newValue.replace(oldValue, "");
			
			// Splits on the ESC character, so each fragment starts with at most one colour code.
			for (String text: newText.split("\u001B")) {
				Text newTextScene = new Text(text);
				newTextScene.setFont(Font.font("Consolas"));
		
				// A fragment that contains a known code has the code stripped and makes it the
				// current colour for this fragment and later ones.
				for (String ansiCode : ANSIColors.getColors()) {
					if (text.contains(ansiCode)) {
						newTextScene.setText(text.replace(ansiCode,  ""));
						currentLogANSIColor = ansiCode;
					}
				}
				newTextScene.setStyle("-fx-fill: " + ANSIColors.getColor(currentLogANSIColor));
				testFlowList.add(newTextScene);
			}
		});
		progressScroll = new ScrollPane();
		progressScroll.setContent(logTextFlow);
		progressScroll.setStyle("-fx-padding: 0; -fx-background-insets: 0");
		// Binding the scroll position to the text height keeps the view at the bottom as lines are
		// added.
		progressScroll.vvalueProperty().bind(logTextFlow.heightProperty());
		// Placed in the same grid cell as the pane that holds the message label.
		gridPane.add(progressScroll, 0, 0);
		//Modify window
		progressStage.setWidth(LOGWIDTH);
		progressStage.setHeight(LOGHEIGHT);
		progressStage.setX(mainStage.getX()+mainStage.getWidth()/2 - LOGWIDTH/2);
		progressStage.setY(mainStage.getY()+mainStage.getHeight()/2 - LOGHEIGHT/2);
	}
	
	/**
     * Set calculation step to finished
     */
	public void setFinished(boolean noErrors) {
		// Stops the per-second timer, then computes the final time the same way as the timeline
		// does.
		timeline.stop();
		elapsed = System.currentTimeMillis() - start;
		String totalTime = String.format(
				"total time:  %dh : %02dm : %02ds",
				(int) ((elapsed / (1000 * 60 * 60))),
				(int) ((elapsed / (1000 * 60)) % 60),
				(int) (elapsed / 1000 % 60));
		timerLabel.setText(totalTime);
		logger.info(totalTime);
		closingConsoleText = noErrors ? "finished" : "aborted";
		cancelButton.setText("Close");
		taskFinished = true;
		openLogButton.setDisable(false);
		
		// Shows all collected logger warnings in a dialog; showAndWait blocks until the user
		// closes it.
		List<String> warnings = logger.getWarningStore();
		if(!warnings.isEmpty()) {
			Alert alert = new Alert(Alert.AlertType.WARNING);
			alert.setResizable(true);
			alert.setHeaderText(warnings.size() + " warnings occurred during the calculations. Please review them carefully:");
			TextArea textArea = new TextArea(String.join("\n", warnings));
			textArea.setEditable(false);
			textArea.setWrapText(true);
			textArea.setPrefWidth(600);
			textArea.setPrefHeight(200);
			alert.getDialogPane().setContent(textArea);
			alert.showAndWait();
		}
		// The store is cleared even when it was empty, so each calculation reports only its own
		// warnings.
		logger.clearWarningStore();
	}
}
