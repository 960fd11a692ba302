package com.evvirix.t4c.launcher;

import com.evvirix.t4c.launcher.model.FileEntry;
import com.evvirix.t4c.launcher.model.Message;
import com.evvirix.t4c.launcher.model.ServerStatusDto;
import com.evvirix.t4c.launcher.service.DownloadService;
import com.evvirix.t4c.launcher.service.InstallationService;
import com.evvirix.t4c.launcher.service.ManifestService;
import com.evvirix.t4c.launcher.task.DownloadTask;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

public class LauncherApplication extends Application {

    private double xOffset = 0;
    private double yOffset = 0;

    private Label statusLabel;
    private ProgressBar progressBar;

    private Button installButton;
    private Button updateButton;
    private Button playButton;
    private Button configButton;
    private Button repairButton;
    private Button websiteButton;
    private Button errorButton;

    private ImageView serverStatusIcon;

    private Label playerCountLabel;
    private Label onlineLabel;

    private Pane mainPane;

    private VBox messagesBox;

    /**
     * apiUrl is used by the fields initialized below, so both URLs must be declared before them.
     */
    private String websiteUrl = System.getProperty("websiteUrl", "https://api.game-portal.example/");
    private String apiUrl = System.getProperty("apiUrl", "https://api.game-portal.example:8443/");

    private DownloadService downloadService = new DownloadService(apiUrl, websiteUrl);

    private ManifestService manifestService = new ManifestService(downloadService);

    private InstallationService installationService = new InstallationService(downloadService, manifestService);
    private Label errorLabel;
    private boolean errorThrown;

    private MediaPlayer mediaPlayer;

    private Preferences prefs;
    private VBox mainLayout;
    private static final String VOLUME_PREF_KEY = "volumeLevel";

    /**
     * The task, thread and executor lists are only appended to, so they grow with each install,
     * update or repair for the life of the window.
     */
    private final List<Task<Void>> runningTasks = new ArrayList<>();
    private final List<Thread> runningThreads = new ArrayList<>();
    private final List<ScheduledExecutorService> runningExecutors = new ArrayList<>();

    public LauncherApplication() {
        prefs = Preferences.userNodeForPackage(LauncherApplication.class);
    }

    /**
     * The stage is undecorated, so the custom title bar supplies dragging, minimize and close.
     * Both network fetches start before the scene is shown, and their results are applied later on
     * the JavaFX thread. showButtons() runs last, after every button exists.
     */
    @Override
    public void start(Stage primaryStage) {

        primaryStage.initStyle(StageStyle.UNDECORATED);

        HBox customTitleBar = createCustomTitleBar(primaryStage);

        primaryStage.getIcons().add(loadImage("/icon.png"));

        // Preload the background music
        preloadMusic();

        MediaView backgroundMediaView = createBackground();

        VBox buttonLayout = createButtons();

        StackPane progressBarLayout = createProgressBar();
        errorLabel = new Label("");
        errorLabel.setVisible(false);

        VBox statusLayout = createServerStatusIcon();
        scheduleServerStatusQuery();

        ScrollPane messages = createMessageBox();
        updateMessages();

        ImageView overlayImageView = createLogoImage();

        // AnchorPane children paint in list order, so the background video must stay first to sit
        // behind everything else.
        mainPane = new AnchorPane(backgroundMediaView, statusLayout, overlayImageView, errorLabel, progressBarLayout,
                buttonLayout, messages);

        mainLayout = new VBox(customTitleBar, mainPane);

        Scene scene = new Scene(mainLayout, 1000, 600);
        scene.getStylesheets().add(getClass().getResource("/css/styles.css").toExternalForm());

        primaryStage.setTitle("T4C Rekindled");
        primaryStage.setScene(scene);
        primaryStage.show();

        // Initialize buttons to show only appropriate options
        showButtons();

        primaryStage.setOnCloseRequest(this::handleWindowClose);
    }

    private ImageView createLogoImage() {
        // Add the logo image near the top
        Image overlayImage = loadImage("/logo-rekindled.png");
        ImageView overlayImageView = new ImageView(overlayImage);
        overlayImageView.setFitWidth(250);
        overlayImageView.setFitHeight(250);

        // Position the image (adjust X and Y as needed)
        overlayImageView.setLayoutX(700);
        overlayImageView.setLayoutY(35); // Slightly off the top edge
        return overlayImageView;
    }

    private ScrollPane createMessageBox() {
        // Create VBox for messages
        messagesBox = new VBox(5);
        messagesBox.setStyle("-fx-padding: 10;");

        // Create a background fill with a semi-transparent color
        BackgroundFill backgroundFill = new BackgroundFill(
                Color.rgb(13, 13, 13, 0.6), // Semi-transparent dark gray
                CornerRadii.EMPTY,
                Insets.EMPTY
        );

        messagesBox.setBackground(new Background(backgroundFill));

        // Wrap messagesBox in a ScrollPane
        ScrollPane scrollPane = new ScrollPane(messagesBox);
        scrollPane.setFitToWidth(true); // Ensure the content fits horizontally
        scrollPane.setPrefSize(370, 200); // Set fixed width and height
        scrollPane.setStyle("-fx-background-color: transparent; -fx-background: transparent;");
        scrollPane.setContent(messagesBox);

        // Position for the bottom-left
        scrollPane.setLayoutX(30);
        scrollPane.setLayoutY(366); // Adjust position based on desired bottom-left placement
        return scrollPane;
    }

    private MediaView createBackground() {
        // Set background video
        Media backgroundVideo = loadVideo("/background.mp4");
        MediaPlayer backgroundMediaPlayer = new MediaPlayer(backgroundVideo);
        backgroundMediaPlayer.setCycleCount(MediaPlayer.INDEFINITE);
        backgroundMediaPlayer.setAutoPlay(true);
        MediaView backgroundMediaView = new MediaView(backgroundMediaPlayer);
        backgroundMediaView.setFitWidth(1080);
        backgroundMediaView.setFitHeight(650);
        return backgroundMediaView;
    }

    /**
     * Single-thread scheduler starting at delay 0, so together with the direct call in
     * createServerStatusIcon the status is fetched twice at startup. It is recorded so window
     * close can shut it down.
     */
    private void scheduleServerStatusQuery() {
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
        executor.scheduleAtFixedRate(this::updateServerStatus, 0, 60, TimeUnit.SECONDS); // Update every 60 seconds
        runningExecutors.add(executor);
    }

    private VBox createServerStatusIcon() {
        // Create a layout to hold the player count label over the icon
        serverStatusIcon = new ImageView();
        // A bare relative name like this is resolved against the classpath root by Image, not
        // relative to this class.
        serverStatusIcon.setImage(new Image("offline-icon.png")); // Default icon
        serverStatusIcon.setFitHeight(162);
        serverStatusIcon.setFitWidth(135);

        // Set up the labels
        playerCountLabel = new Label("Offline");
        playerCountLabel.getStyleClass().add("player-count-label");
        playerCountLabel.setAlignment(Pos.CENTER);

        onlineLabel = new Label("Online");
        onlineLabel.setVisible(false);
        onlineLabel.setStyle("-fx-text-fill: white; -fx-font-size: 16px; -fx-font-weight: bold;");
        onlineLabel.setAlignment(Pos.CENTER);

        // Layout positioning the player count label
        VBox statusLabelLayout = new VBox(0, playerCountLabel);
        statusLabelLayout.setLayoutX(150); // Position above the icon
        statusLabelLayout.setLayoutY(40); // Position above the icon
        statusLabelLayout.setAlignment(Pos.CENTER);

        // Stack the labels and icon together
        StackPane statusPane = new StackPane();
        statusPane.getChildren().addAll(serverStatusIcon, statusLabelLayout);
        statusPane.setAlignment(Pos.CENTER);

        // Layout for the status icon and player count
        VBox statusLayout = new VBox(10, statusPane);
        statusLayout.setLayoutX(757);
        statusLayout.setLayoutY(235);
        statusLayout.setAlignment(Pos.CENTER_LEFT);
        // Initial server status query
        updateServerStatus();
        return statusLayout;
    }


    private StackPane createProgressBar() {
        // Create progress bar and label
        statusLabel = new Label("");
        statusLabel.getStyleClass().add("status-label");
        statusLabel.getStyleClass().add("custom-font");

        progressBar = new ProgressBar(0);
        progressBar.setVisible(true);
        progressBar.getStyleClass().add("custom-progress-bar");

        // Stack the progress bar and label together
        StackPane progressBarLayout = new StackPane(progressBar, statusLabel);
        progressBarLayout.setLayoutX(690); // Adjust X coordinate as needed
        progressBarLayout.setLayoutY(375); // Adjust Y coordinate as needed
        progressBarLayout.setStyle("-fx-alignment: center; -fx-padding: 10;"); // Optional styling
        return progressBarLayout;
    }

    private VBox createButtons() {
        installButton = new Button("Install");
        installButton.getStyleClass().add("upper-button");
        installButton.getStyleClass().add("orange-button");
        installButton.getStyleClass().add("custom-font");

        updateButton = new Button("Update");
        updateButton.getStyleClass().add("upper-button");
        updateButton.getStyleClass().add("orange-button");
        updateButton.getStyleClass().add("custom-font");

        playButton = new Button("Play");
        playButton.getStyleClass().add("upper-button");
        playButton.getStyleClass().add("green-button");
        playButton.getStyleClass().add("custom-font");

        errorButton = new Button("Error!");
        errorButton.getStyleClass().add("upper-button");
        errorButton.getStyleClass().add("red-button");
        errorButton.getStyleClass().add("custom-font");

        FontAwesomeIconView iconConfig = new FontAwesomeIconView(FontAwesomeIcon.GEAR);
        iconConfig.setGlyphSize(30);
        iconConfig.getStyleClass().add("button-icon");
        configButton = new Button("", iconConfig);

        configButton.getStyleClass().add("lower-button");
        configButton.getStyleClass().add("orange-button");
        // Create a Tooltip with custom delay
        Tooltip configTooltip = new Tooltip("Configuration");
        configTooltip.setShowDelay(Duration.seconds(0.5)); // Delay in seconds
        configTooltip.getStyleClass().add("button-tooltip");
        configButton.setTooltip(configTooltip);

        FontAwesomeIconView iconRepair = new FontAwesomeIconView(FontAwesomeIcon.WRENCH);
        iconRepair.setGlyphSize(30);
        iconRepair.getStyleClass().add("button-icon");
        repairButton = new Button("", iconRepair);
        repairButton.getStyleClass().add("lower-button");
        repairButton.getStyleClass().add("orange-button");
        // Create a Tooltip with custom delay
        Tooltip repairTooltip = new Tooltip("Repair");
        repairTooltip.setShowDelay(Duration.seconds(0.5)); // Delay in seconds
        repairTooltip.getStyleClass().add("button-tooltip");
        repairButton.setTooltip(repairTooltip);

        FontAwesomeIconView iconWebsite = new FontAwesomeIconView(FontAwesomeIcon.GLOBE);
        iconWebsite.setGlyphSize(30);
        iconWebsite.getStyleClass().add("button-icon");
        websiteButton = new Button("", iconWebsite);
        websiteButton.getStyleClass().add("lower-button");
        websiteButton.getStyleClass().add("orange-button");
        // Create a Tooltip with custom delay
        Tooltip websiteTooltip = new Tooltip("Go to Website");
        websiteTooltip.setShowDelay(Duration.seconds(0.5)); // Delay in seconds
        websiteTooltip.getStyleClass().add("button-tooltip");
        websiteButton.setTooltip(websiteTooltip);

        setButtonActions();

        // Layout for the buttons
        StackPane upperButtons = new StackPane();
        upperButtons.getChildren().addAll(installButton, updateButton, playButton, errorButton);
        upperButtons.setAlignment(Pos.CENTER);

        HBox lowerButtons = new HBox(17, configButton, repairButton, websiteButton);
        VBox buttonLayout = new VBox(10, upperButtons, lowerButtons);
        buttonLayout.setLayoutX(700); // Adjust X coordinate as needed
        buttonLayout.setLayoutY(385); // Adjust Y coordinate as needed
        return buttonLayout;
    }

    /**
     * Returns null when the resource is missing. A Media or Image built from a null return would
     * then fail, and in start() that stops startup.
     */
    private Media loadVideo(String videoPath) {
        URL resource = getClass().getResource(videoPath);
        if (resource == null) {
            System.err.println("Video file not found: " + videoPath);
            return null;
        }
        return new Media(resource.toString());
    }

    private Image loadImage(String imagePath) {
        URL resource = getClass().getResource(imagePath);
        if (resource == null) {
            System.err.println("Image file not found: " + imagePath);
            return null;
        }
        return new Image(resource.toString());
    }

    private Button createImageButton(Image defaultImage, Image hoverImage) {
        ImageView imageView = new ImageView(defaultImage);
        imageView.setFitHeight(50);
        imageView.setFitWidth(65);
        Button button = new Button();
        button.setGraphic(imageView);
        // Style the button with custom CSS for cursor
        button.setStyle(
                "-fx-background-color: transparent; "  // Transparent background
                        + "-fx-cursor:hand;"                   // Hand cursor
        );
        button.getStyleClass().add("lower-button");
        button.setOnMouseEntered(event -> imageView.setImage(hoverImage));
        button.setOnMouseExited(event -> imageView.setImage(defaultImage));
        return button;
    }

    private HBox createCustomTitleBar(Stage stage) {
        HBox titleBar = new HBox();
        titleBar.setStyle("-fx-background-color: #2a2a2a; -fx-padding: 5;");

        // Use the loadImage method to load the icon image
        ImageView iconView = new ImageView(loadImage("/icon.png"));
        iconView.setFitHeight(20); // Adjust the height as needed
        iconView.setFitWidth(24); // Adjust the width as needed

        Label titleLabel = new Label("T4C Rekindled Launcher");
        titleLabel.setStyle("-fx-text-fill: white; -fx-font-size: 14px;");
        titleLabel.setAlignment(Pos.CENTER_LEFT);

        Button minimizeButton = new Button("_");
        minimizeButton.setStyle("-fx-background-color: transparent; -fx-text-fill: white;");
        minimizeButton.setOnAction(e -> stage.setIconified(true));
        addHoverEffect(minimizeButton, "#cccccc", "transparent");

        Button closeButton = new Button("X");
        closeButton.setStyle("-fx-background-color: transparent; -fx-text-fill: white;");
        // stage.close() triggers neither setOnCloseRequest nor handleWindowClose. Cleanup then
        // depends on stop() running when the application exits.
        closeButton.setOnAction(e -> stage.close());
        addHoverEffect(closeButton, "#ff4444", "transparent");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // Add iconView to the title bar
        titleBar.getChildren().addAll(iconView, titleLabel, spacer, minimizeButton, closeButton);

        // Records where the press landed in the scene, so dragging keeps that point under the
        // cursor instead of snapping the window corner to it.
        titleBar.setOnMousePressed(event -> {
            xOffset = event.getSceneX();
            yOffset = event.getSceneY();
        });
        titleBar.setOnMouseDragged(event -> {
            stage.setX(event.getScreenX() - xOffset);
            stage.setY(event.getScreenY() - yOffset);
        });

        return titleBar;
    }

    private void addHoverEffect(Button button, String hoverBackgroundColor, String defaultBackgroundColor) {
        button.setOnMouseEntered(event -> button.setStyle("-fx-background-color: " + hoverBackgroundColor + "; -fx-text-fill: white; -fx-cursor: hand;"));
        button.setOnMouseExited(event -> button.setStyle("-fx-background-color: " + defaultBackgroundColor + "; -fx-text-fill: white; -fx-cursor: hand;"));
    }

    /**
     * Loads the music on a worker thread. JavaFX Media needs a URI, so the classpath resource is
     * first copied to a temp file. setOnSucceeded runs on the JavaFX thread, which makes it safe
     * to add the volume slider there.
     */
    private void preloadMusic() {
        try {
            Task<MediaPlayer> loadMusicTask = new Task<MediaPlayer>() {
                @Override
                protected MediaPlayer call() throws Exception {
                    File tempMusicFile = extractResourceToTempFile("/background.mp3");
                    if (tempMusicFile == null) {
                        System.err.println("Failed to extract music file!");
                        return null;
                    }

                    Media media = new Media(tempMusicFile.toURI().toString());
                    MediaPlayer player = new MediaPlayer(media);
                    // Seeking to zero at end of media loops the track; no cycle count is set.
                    player.setOnEndOfMedia(() -> player.seek(Duration.ZERO));
                    return player;
                }
            };

            loadMusicTask.setOnSucceeded(event -> {
                mediaPlayer = loadMusicTask.getValue();
                if (mediaPlayer != null) {
                    mediaPlayer.play();  // Auto-play on launch
                    setupVolumeControl();
                }
            });

            loadMusicTask.setOnFailed(event -> {
                Throwable exception = loadMusicTask.getException();
                // getException can be null in principle, but on failure it holds the error thrown
                // by call().
                exception.printStackTrace();
            });

            Thread thread = new Thread(loadMusicTask);
            thread.start();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    // This method should be called after the MediaPlayer is ready
    public void setupVolumeControl() {
        // Create volume control UI
        HBox volumeControlBox = new HBox();
        volumeControlBox.setSpacing(10);
        volumeControlBox.setAlignment(Pos.CENTER_LEFT);

        // Volume icon
        FontAwesomeIconView volumeIcon = new FontAwesomeIconView(FontAwesomeIcon.VOLUME_UP);
        volumeIcon.setSize("24px");
        volumeIcon.setFill(Color.WHITE);

        // Volume slider
        double savedVolume = prefs.getDouble(VOLUME_PREF_KEY, 0.5);  // Default to 50%
        Slider volumeSlider = new Slider(0, 1, savedVolume);
        volumeSlider.setPrefWidth(150);

        // Set initial volume
        mediaPlayer.setVolume(savedVolume);

        // Volume change listener
        volumeSlider.valueProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                double volume = newValue.doubleValue();
                mediaPlayer.setVolume(volume);
                prefs.putDouble(VOLUME_PREF_KEY, volume);
            }
        });

        // Assemble the volume control UI
        volumeControlBox.getChildren().addAll(volumeSlider, volumeIcon);

        // Position the volume control
        volumeControlBox.setLayoutX(30);  // Adjust as needed
        volumeControlBox.setLayoutY(30);

        // Add the volume control to the main pane
        mainPane.getChildren().add(volumeControlBox);
    }

    /**
     * Returns null when the resource is absent. The temp file is removed on JVM exit. The resource
     * input stream is closed once it is copied.
     */
    private File extractResourceToTempFile(String resourcePath) throws IOException {
        // Load the resource from the classpath
        InputStream resourceStream = getClass().getResourceAsStream(resourcePath);
        if (resourceStream == null) {
            System.err.println("Resource not found: " + resourcePath);
            return null;
        }

        // Create a temporary file
        File tempFile = File.createTempFile("background", ".mp3");
        tempFile.deleteOnExit(); // Ensure the temp file is deleted on exit

        // Copy the resource content to the temporary file
        try (resourceStream; FileOutputStream outStream = new FileOutputStream(tempFile)) {
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = resourceStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, bytesRead);
            }
        }

        return tempFile;
    }

    private void setButtonActions() {
        // Set button actions
        installButton.setOnAction(event -> installOrUpdate(true));
        repairButton.setOnAction(event -> repair());
        updateButton.setOnAction(event -> installOrUpdate(false));
        websiteButton.setOnAction(event -> openWebsite());
        playButton.setOnAction(event -> launchGame());
        configButton.setOnAction(event -> launchConfig());
    }

    private void openWebsite() {
        getHostServices().showDocument(websiteUrl);
    }

    /**
     * Downloads only the files the manifest service reports as out of date. The same flow serves
     * install (isInstall true) and update, differing only in the status messages. Runs on a new
     * thread that is recorded so window close can cancel and interrupt it.
     */
    private void installOrUpdate(boolean isInstall) {
        // Run the installation task in a background thread
        DownloadTask updateTask = new DownloadTask() {
            @Override
            protected Void call() throws Exception {
                updateProgress(0, 1);
                updateMessage(isInstall ? "Installing..." : "Updating...");

                List<FileEntry> filesToUpdate = manifestService.getFilesToUpdate(installationService.getInstallDir());

                // The total is summed up front so per-file progress can be reported against the
                // whole job. For example, files of 300 and 700 bytes give totalBytes 1000, and the
                // second file starts with totalBytesRead 300.
                long totalBytes = filesToUpdate.stream()
                        .mapToLong(FileEntry::getBytes) // file size in bytes
                        .sum();

                // Download each file and overwrite it
                long totalBytesRead = 0;

                for (FileEntry fileEntry : filesToUpdate) {
                    // Cancellation is checked only between files, so a file already being
                    // downloaded runs to completion first.
                    if (isCancelled()) {
                        updateMessage(isInstall ? "Installation cancelled." : "Update cancelled.");
                        return null;
                    }

                    try {
                        downloadService.downloadAndReplaceFile(fileEntry, installationService.getInstallDir(), this, totalBytesRead, totalBytes);
                        // Advances by the manifest size, not by the bytes actually read, so the
                        // offset passed for the next file is always the sum of the earlier
                        // entries' sizes.
                        totalBytesRead += fileEntry.getBytes();
                    } catch (FileNotFoundException e) {
                        // UI changes and cancelTasks must run on the JavaFX thread, and call()
                        // runs on the worker thread.
                        Platform.runLater(() -> {
                            // Ensure UI updates happen on the JavaFX Application Thread
                            showErrorButton();
                            cancelTasks();
                        });
                        return null;
                    }
                }

                updateProgress(1, 1);
                return null;
            }

            @Override
            protected void running() {
                // running(), succeeded() and failed() are invoked on the JavaFX Application
                // Thread, so touching controls here is allowed.
                super.running();
                hideButtons();
                progressBar.setVisible(true); // Show the progress bar
            }

            @Override
            protected void succeeded() {
                super.succeeded();

                // Unbind the status label
                statusLabel.textProperty().unbind();

                showButtons();

                progressBar.setVisible(false); // Hide the progress bar
            }

            @Override
            protected void failed() {
                super.failed();
                updateMessage("Update failed.");
                // Unbind the status label
                statusLabel.textProperty().unbind();

                showButtons();

                progressBar.setVisible(false); // Hide the progress bar
            }
        };

        bindUIToTask(updateTask);

        runningTasks.add(updateTask);
        Thread updateThread = new Thread(updateTask);
        runningThreads.add(updateThread);
        updateThread.start();
    }

    /**
     * Re-downloads every file listed in the full manifest, not just out-of-date ones. Unlike
     * installOrUpdate, a FileNotFoundException here is not caught, so it fails the task instead of
     * setting the error state.
     */
    private void repair() {
        // Run the repair task in a background thread
        DownloadTask repairTask = new DownloadTask() {
            @Override
            protected Void call() throws Exception {
                updateProgress(0, 1);
                updateMessage("Repairing...");

                List<FileEntry> installFiles = downloadService.downloadManifest();

                long totalBytes = installFiles.stream()
                        .mapToLong(FileEntry::getBytes) // file size in bytes
                        .sum();

                // Download each file and overwrite it
                long totalBytesRead = 0;
                for (FileEntry fileEntry : installFiles) {
                    if (isCancelled()) {
                        updateMessage("Repair cancelled.");
                        return null;
                    }
                    downloadService.downloadAndReplaceFile(fileEntry, installationService.getInstallDir(), this, totalBytesRead, totalBytes);
                    totalBytesRead += fileEntry.getBytes();
                }

                updateProgress(1, 1);
                updateMessage("Repair complete!");
                return null;
            }

            @Override
            protected void running() {
                super.running();
                hideButtons();
                progressBar.setVisible(true); // Show the progress bar
            }

            @Override
            protected void succeeded() {
                super.succeeded();

                // Unbind the status label
                statusLabel.textProperty().unbind();

                showButtons();

                progressBar.setVisible(false); // Hide the progress bar
            }

            @Override
            protected void failed() {
                super.failed();
                updateMessage("Installation failed.");

                // Unbind the status label
                statusLabel.textProperty().unbind();

                showButtons();

                progressBar.setVisible(false); // Hide the progress bar
            }
        };

        bindUIToTask(repairTask);

        runningTasks.add(repairTask);
        Thread repairThread = new Thread(repairTask);
        runningThreads.add(repairThread);
        repairThread.start();
    }

    private void hideButtons() {
        installButton.setVisible(false);
        updateButton.setVisible(false);
        playButton.setVisible(false);
        repairButton.setVisible(false);
        configButton.setVisible(false);
    }

    /**
     * Chooses the upper buttons from disk and manifest state. Install shows when no client is
     * found, repair whenever install is hidden, update when installed and files differ, play only
     * when no files differ, and config when its files exist. Once errorThrown is set, the other
     * buttons are left as they were and only the error button is shown. This runs getFilesToUpdate
     * on the JavaFX thread, so that call blocks the UI while it runs.
     */
    private void showButtons() {
        if (!errorThrown) {
            // Set install button visibility
            List<FileEntry> filesToUpdate = manifestService.getFilesToUpdate(installationService.getInstallDir());
            // The three later visibility rules read installButton.isVisible(), so this line must
            // stay first.
            installButton.setVisible(!installationService.isClientInstalled(installationService.getInstallDir()));
            repairButton.setVisible(!installButton.isVisible());
            // Set update button visibility
            updateButton.setVisible(!installButton.isVisible() && !filesToUpdate.isEmpty());

            // Set play button visibility
            playButton.setVisible(filesToUpdate.isEmpty());
            // Set config button visibility
            configButton.setVisible(installationService.isConfigInstalled(installationService.getInstallDir()));

            errorButton.setVisible(false);
        } else {
            // Set error button visible
            errorButton.setVisible(true);
        }
    }

    /**
     * Binds the shared progress bar and status label to the newest task. A later call rebinds
     * them, so only the most recently started task is shown.
     */
    private void bindUIToTask(Task<Void> task) {
        // Bind progress bar and status label to task
        progressBar.progressProperty().bind(task.progressProperty());
        statusLabel.textProperty().bind(task.messageProperty());

        // Show progress bar when task starts
        progressBar.setVisible(true);
    }

    /**
     * Runs once from createServerStatusIcon, then every 60 seconds from the scheduled executor.
     * The reply is handled on an HttpClient thread, and processServerStatus moves all UI work onto
     * the JavaFX thread.
     */
    private void updateServerStatus() {
        String url = apiUrl + "api/launcher/server-status";

        try {
            // Create HTTP client
            HttpClient client = HttpClient.newHttpClient();

            // Create HTTP request
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .build();

            // Asynchronously send request and handle response
            client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .thenApply(HttpResponse::body)
                    .exceptionally(e -> "") // A failed request has no body, so it shows offline
                    .thenAccept(this::processServerStatus);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any body that does not parse as a ServerStatusDto, including an error page, resets the
     * display to offline.
     */
    private void processServerStatus(String jsonResponse) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            ServerStatusDto status = objectMapper.readValue(jsonResponse, ServerStatusDto.class);
            Platform.runLater(() -> {
                if (status.isOnline()) {
                    serverStatusIcon.setImage(new Image("online-icon.png")); // Online icon
                    playerCountLabel.setText("" + status.getPlayersOnline()); // Player count text
                    onlineLabel.setVisible(true); // Show "Online" label
                } else {
                    serverStatusIcon.setImage(new Image("offline-icon.png")); // Offline icon
                    playerCountLabel.setText("Offline"); // "Offline" text
                    onlineLabel.setVisible(false); // Hide "Online" label
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            // Fall back to the offline state
            Platform.runLater(() -> {
                serverStatusIcon.setImage(new Image("offline-icon.png"));
                playerCountLabel.setText("Offline");
                onlineLabel.setVisible(false);
            });
        }
    }

    private void updateMessages() {
        String url = apiUrl + "api/launcher/messages";

        try {
            // Create HTTP client
            HttpClient client = HttpClient.newHttpClient();

            // Create HTTP request
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .build();

            // Asynchronously send request and handle response
            client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .thenApply(HttpResponse::body)
                    .thenAccept(this::processMessages);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * JavaTimeModule is registered so java.time fields in Message can be deserialized. The box is
     * cleared and rebuilt in server order on each call. A parse failure leaves the old messages
     * shown.
     */
    private void processMessages(String jsonResponse) {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.registerModule(new JavaTimeModule());
        try {
            List<Message> messages = objectMapper.readValue(jsonResponse, new TypeReference<List<Message>>() {
            });
            Platform.runLater(() -> {
                // Clear previous messages
                messagesBox.getChildren().clear();

                // Create a VBox for each message, add title and separator
                for (Message message : messages) {
                    // Create title label for the message
                    Label title = new Label(message.getAuthor() + " - " + message.getFormattedCreatedAt());
                    title.getStyleClass().add("message-title");

                    // Create text label for the message content
                    Label messageBody = new Label(message.getMessage());
                    messageBody.setStyle("-fx-text-fill: white; -fx-font-size: 14px; -fx-end-margin: 10px");
                    messageBody.setWrapText(true);

                    // Add separator
                    Separator separator = new Separator();
                    separator.setStyle("-fx-background-color: white;");

                    // Create a VBox for each message entry
                    VBox messageBox = new VBox(10, title, messageBody, separator);  // Adjust the spacing as needed

                    // Add each message entry (title, text, separator) to the messagesBox
                    messagesBox.getChildren().add(messageBox);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Launches the game through launch.bat, then calls stop() so music, tasks, threads and
     * executors are shut down before Platform.exit(). launch() returns as soon as the process
     * starts, so the launcher exits without waiting for the game. When the game cannot be
     * started, the launcher stays open.
     */
    private void launchGame() {
        if (launch("t4c.exe")) {
            stop();
            Platform.exit();
        }
    }

    private void launchConfig() {
        launch("t4cconfig.exe");
    }

    /**
     * Runs installDir/launch.bat via "cmd /c" with the exe name as its argument, in the install
     * directory. If launch.bat is missing, nothing happens and no message is shown. The status
     * label is unbound first so it stays settable after a task bound it. Returns whether the
     * process started.
     */
    private boolean launch(String exeName) {
        File installDir = installationService.getInstallDir();
        File batchFile = new File(installDir, "launch.bat");

        statusLabel.textProperty().unbind();

        if (batchFile.exists()) {
            try {
                // Create ProcessBuilder to execute the batch file with exe name as argument
                ProcessBuilder builder = new ProcessBuilder("cmd", "/c", batchFile.getAbsolutePath(), exeName);
                builder.directory(installDir); // Set the working directory for the process
                Process process = builder.start();

                // Capture the output and error streams of the process
                InputStream errorStream = process.getErrorStream();
                InputStream inputStream = process.getInputStream();

                // Forward the process streams to the console
                new Thread(() -> {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            System.err.println(line);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }).start();

                new Thread(() -> {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            System.out.println(line);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }).start();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Cancels tasks first, then interrupts their threads, then shuts the executors down. The event
     * parameter is unused, and stop() passes null.
     */
    private void handleWindowClose(WindowEvent event) {
        cancelTasks();
        cancelThreads();
        cancelExecutors();
    }

    /**
     * shutdown() stops future runs but lets a status query that is already running finish.
     */
    private void cancelExecutors() {
        for (ScheduledExecutorService executor : runningExecutors) {
            if (executor != null && !executor.isTerminated()) {
                executor.shutdown();
            }
        }
    }

    private void cancelThreads() {
        for (Thread thread : runningThreads) {
            if (thread != null && thread.isAlive()) {
                thread.interrupt(); // Interrupt the thread
            }
        }
    }

    /**
     * cancel(true) also interrupts a worker that is mid-download. Finished tasks stay in the list
     * and are skipped.
     */
    private void cancelTasks() {
        for (Task<Void> task : runningTasks) {
            if (task != null && task.isRunning()) {
                task.cancel(true); // Cancel the task
            }
        }
    }

    /**
     * The error state is permanent for the session because nothing resets errorThrown. The style
     * classes are added again on each call.
     */
    private void showErrorButton() {
        String errorMessage = "\tFailed to download files.\n" +
                "\tPlease run the launcher as Administrator\n" +
                "\tor Install it in a different folder\n" +
                "\tthat is not Program Files.\n";

        errorThrown = true;
        errorLabel.setText(errorMessage);
        errorLabel.getStyleClass().add("error-label");
        errorLabel.getStyleClass().add("custom-font");
        errorLabel.setLayoutX(350);
        errorLabel.setLayoutY(200);
        errorLabel.setVisible(true);
        errorButton.setVisible(true);
    }

    /**
     * Called both by the JavaFX runtime on exit and directly from launchGame, so this cleanup can
     * run twice. The null checks and isRunning/isAlive guards keep repeat runs harmless.
     */
    @Override
    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        handleWindowClose(null);
    }

    public static void main(String[] args) {
        launch(args);
    }
}
