/*
 * Runs a JavaFX window that takes a client version and revision, drives UpdaterPipeline on a
 * background thread and shows the generated text for saving to a .java file. Fetch Latest and Run
 * both work off the FX thread and post every UI change back through Platform.runLater. Run, Save
 * and Fetch Latest are disabled while a run is in flight, and Save stays disabled until a run
 * completes. The last successful output and its revision are kept in fields so that saveResults
 * can write them later.
 */
package com.melvarex.ui;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class PacketUpdaterApp extends Application {

    private TextField versionField, revisionField;
    private Button runButton, saveButton, latestButton;
    private TextArea resultsArea;
    private ProgressBar progressBar;
    private Label statusLabel, stepLabel;

    /**
     * Set only in onComplete and read by saveResults; a later failed run leaves the previous
     * output here while Save stays disabled.
     */
    private String lastGeneratedOutput;
    private String lastRevision;

    /**
     * /style.css must be on the classpath, because getResource otherwise returns null and the
     * stylesheet line throws. The top area stacks the header, inputs, buttons and progress bar,
     * and only the output pane grows with the window.
     */
    @Override
    public void start(Stage stage) {
        stage.setTitle("Jdoe's Packet Updater");

        BorderPane root = new BorderPane();
        root.getStyleClass().add("root-pane");

        VBox top = new VBox(0);
        top.getChildren().addAll(
            createHeader(),
            createConfigSection(),
            createActionBar(),
            createProgressSection()
        );
        root.setTop(top);

        VBox outputPane = createOutputPane();
        VBox center = new VBox(0, outputPane);
        center.setPadding(new Insets(0, 16, 0, 16));
        VBox.setVgrow(outputPane, Priority.ALWAYS);
        root.setCenter(center);

        root.setBottom(createStatusBar());

        Scene scene = new Scene(root, 940, 680);
        scene.getStylesheets().add(getClass().getResource("/style.css").toExternalForm());
        stage.setScene(scene);
        stage.setMinWidth(700);
        stage.setMinHeight(500);
        stage.show();
    }

    private HBox createHeader() {
        HBox header = new HBox(10);
        header.setPadding(new Insets(14, 16, 10, 16));
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("header");

        Label title = new Label("Jdoe's Packet Updater");
        title.getStyleClass().add("header-title");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Label subtitle = new Label("OSRS Packet Definition Extractor");
        subtitle.getStyleClass().add("header-subtitle");

        header.getChildren().addAll(title, spacer, subtitle);
        return header;
    }

    private HBox createConfigSection() {
        HBox row = new HBox(10);
        row.setPadding(new Insets(10, 16, 10, 16));
        row.setAlignment(Pos.BOTTOM_LEFT);

        VBox versionBox = new VBox(3);
        Label versionLabel = new Label("Client Version");
        versionLabel.getStyleClass().add("field-label");
        versionField = new TextField();
        versionField.setPromptText("e.g. 1.12.24 or blank for latest");
        versionField.setPrefWidth(220);
        versionBox.getChildren().addAll(versionLabel, versionField);

        VBox revisionBox = new VBox(3);
        Label revisionLabel = new Label("Revision");
        revisionLabel.getStyleClass().add("field-label");
        revisionField = new TextField();
        revisionField.setPromptText("e.g. 238");
        revisionField.setPrefWidth(100);
        revisionBox.getChildren().addAll(revisionLabel, revisionField);

        // The blank label above the button keeps it level with the text fields, which sit under
        // their own labels in this bottom-aligned row.
        VBox fetchBox = new VBox(3);
        Label fetchSpacer = new Label(" ");
        fetchSpacer.getStyleClass().add("field-label");
        latestButton = new Button("Fetch Latest");
        latestButton.getStyleClass().add("secondary-button");
        latestButton.setOnAction(e -> fetchLatestVersion());
        fetchBox.getChildren().addAll(fetchSpacer, latestButton);

        row.getChildren().addAll(versionBox, revisionBox, fetchBox);
        return row;
    }

    private HBox createActionBar() {
        HBox bar = new HBox(8);
        bar.setPadding(new Insets(6, 16, 8, 16));
        bar.setAlignment(Pos.CENTER_LEFT);

        runButton = new Button("Run");
        runButton.getStyleClass().add("primary-button");
        runButton.setOnAction(e -> runPipeline());

        saveButton = new Button("Save");
        saveButton.getStyleClass().add("secondary-button");
        // Starts disabled, and only a completed run enables it.
        saveButton.setDisable(true);
        saveButton.setOnAction(e -> saveResults());

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        stepLabel = new Label("");
        stepLabel.getStyleClass().add("step-label");

        bar.getChildren().addAll(runButton, saveButton, spacer, stepLabel);
        return bar;
    }

    private VBox createProgressSection() {
        VBox section = new VBox();
        section.setPadding(new Insets(0, 16, 8, 16));

        progressBar = new ProgressBar(0);
        progressBar.setMaxWidth(Double.MAX_VALUE);
        progressBar.setPrefHeight(4);
        progressBar.getStyleClass().add("custom-progress");
        section.getChildren().add(progressBar);

        return section;
    }

    private VBox createOutputPane() {
        VBox pane = new VBox(4);

        Label title = new Label("OUTPUT");
        title.getStyleClass().add("pane-title");

        resultsArea = new TextArea();
        // Read-only and unwrapped, so long generated lines keep their layout and scroll
        // horizontally.
        resultsArea.setEditable(false);
        resultsArea.setWrapText(false);
        resultsArea.getStyleClass().add("results-area");
        VBox.setVgrow(resultsArea, Priority.ALWAYS);

        pane.getChildren().addAll(title, resultsArea);
        return pane;
    }

    private HBox createStatusBar() {
        HBox bar = new HBox();
        bar.setPadding(new Insets(5, 16, 5, 16));
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.getStyleClass().add("status-bar");

        statusLabel = new Label("Ready");
        statusLabel.getStyleClass().add("status-label");
        bar.getChildren().add(statusLabel);
        return bar;
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Actions
    // ═══════════════════════════════════════════════════════════════════════════

    private void fetchLatestVersion() {
        // The button stays disabled until either branch below re-enables it, so fetches cannot
        // overlap. This thread is not marked daemon, unlike the run worker.
        latestButton.setDisable(true);
        statusLabel.setText("Fetching...");
        new Thread(() -> {
            try {
                // info[0] is used as the version and info[1] as the revision, which may be null or
                // empty.
                String[] info = UpdaterPipeline.fetchLatestVersionInfo();
                Platform.runLater(() -> {
                    versionField.setText(info[0]);
                    // An empty revision leaves the field untouched, yet the status text still
                    // appends " rev " for any non-null value.
                    if (info[1] != null && !info[1].isEmpty()) revisionField.setText(info[1]);
                    statusLabel.setText("Latest: v" + info[0] + (info[1] != null ? " rev " + info[1] : ""));
                    latestButton.setDisable(false);
                });
            } catch (Exception ex) {
                // showStatus and the next line both set statusLabel, so the text left visible is
                // Fetch failed.
                Platform.runLater(() -> {
                    showStatus("ERROR: " + ex.getMessage());
                    statusLabel.setText("Fetch failed");
                    latestButton.setDisable(false);
                });
            }
        }).start();
    }

    private void runPipeline() {
        // Blank fields are passed to the config as null, not as empty strings; a blank version
        // only adds a status note.
        String version = versionField.getText().trim();
        String revision = revisionField.getText().trim();

        if (version.isEmpty()) showStatus("No version specified, resolving latest...");

        // All three buttons are disabled so that nothing can overlap this run. The completion path
        // re-enables all three, while both failure paths re-enable only Run and Fetch Latest.
        runButton.setDisable(true);
        saveButton.setDisable(true);
        latestButton.setDisable(true);
        resultsArea.clear();
        progressBar.setProgress(0);

        UpdaterPipeline.PipelineConfig config = new UpdaterPipeline.PipelineConfig();
        config.version = version.isEmpty() ? null : version;
        config.revision = revision.isEmpty() ? null : revision;
        config.decompiler = "vineflower";

        statusLabel.setText("Starting...");

        // Each callback wraps its UI work in Platform.runLater, so controls are only touched on
        // the FX thread, whichever thread the pipeline calls from.
        Thread worker = new Thread(() -> {
            try {
                UpdaterPipeline pipeline = new UpdaterPipeline(config, new UpdaterPipeline.PipelineCallback() {
                    @Override public void onLog(String message) {
                        Platform.runLater(() -> showStatus(message));
                    }
                    @Override public void onStep(String stepName, int stepIndex, int totalSteps) {
                        Platform.runLater(() -> {
                            // For example, step 3 of 6 shows 3/6 plus the name and sets progress
                            // to 0.5, where the double cast avoids integer division giving 0. A
                            // name containing "this may take" switches to the animated bar
                            // instead.
                            stepLabel.setText(stepIndex + "/" + totalSteps + " " + stepName);
                            // Indeterminate during long-running steps
                            if (stepName.contains("this may take")) {
                                progressBar.setProgress(-1); // indeterminate animation
                            } else {
                                progressBar.setProgress((double) stepIndex / totalSteps);
                            }
                        });
                    }
                    // The output fields are set before Save is enabled, so saveResults always sees
                    // this run's text.
                    @Override public void onComplete(String generatedCode, String rev) {
                        Platform.runLater(() -> {
                            lastGeneratedOutput = generatedCode;
                            lastRevision = rev;
                            resultsArea.setText(generatedCode);
                            saveButton.setDisable(false);
                            runButton.setDisable(false);
                            latestButton.setDisable(false);
                            progressBar.setProgress(1.0);
                            stepLabel.setText("Done");
                            statusLabel.setText("Rev " + rev + " complete");
                        });
                    }
                    // Save is not re-enabled here, and "Failed: message" replaces the ERROR line
                    // in the status bar right after it is set.
                    @Override public void onError(String message, Exception ex) {
                        Platform.runLater(() -> {
                            showStatus("ERROR: " + message);
                            if (ex != null) {
                                StringWriter sw = new StringWriter();
                                ex.printStackTrace(new PrintWriter(sw));
                                // The stack trace goes to the output area, which a failed run leaves empty.
                                resultsArea.setText(sw.toString());
                            }
                            runButton.setDisable(false);
                            latestButton.setDisable(false);
                            progressBar.setProgress(0);
                            stepLabel.setText("Failed");
                            statusLabel.setText("Failed: " + message);
                        });
                    }
                });
                pipeline.run();
            } catch (Exception ex) {
                // Reached when building or running the pipeline throws out of the worker; unlike
                // onError, this leaves stepLabel at its last step text.
                Platform.runLater(() -> {
                    showStatus("FATAL: " + ex.getMessage());
                    runButton.setDisable(false);
                    latestButton.setDisable(false);
                    progressBar.setProgress(0);
                    statusLabel.setText("Crashed: " + ex.getMessage());
                });
            }
        });
        // Daemon, so an unfinished run does not keep the JVM alive once the window closes.
        worker.setDaemon(true);
        worker.start();
    }

    private void saveResults() {
        // There is nothing to write before the first completed run or when that run produced empty
        // text.
        if (lastGeneratedOutput == null || lastGeneratedOutput.isEmpty()) return;

        FileChooser fc = new FileChooser();
        fc.setTitle("Save ObfuscatedNames");
        // The suggested name ends with the last revision, or with "output" when none was reported.
        fc.setInitialFileName("ObfuscatedNames_" +
            (lastRevision != null ? lastRevision : "output") + ".java");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Java Files", "*.java"));

        // The dialog blocks until the user chooses and returns null on cancel, which skips the
        // write.
        File file = fc.showSaveDialog(saveButton.getScene().getWindow());
        if (file != null) {
            try {
                // Writes UTF-8 and truncates any existing file.
                Files.writeString(file.toPath(), lastGeneratedOutput);
                statusLabel.setText("Saved " + file.getName());
            } catch (Exception ex) {
                showStatus("ERROR saving: " + ex.getMessage());
            }
        }
    }

    /**
     * Messages replace one another, so pipeline log lines are not accumulated anywhere.
     */
    private void showStatus(String msg) {
        statusLabel.setText(msg);
    }

    /**
     * launch creates an instance of this class and calls start on the FX thread.
     */
    public static void main(String[] args) { launch(args); }
}
