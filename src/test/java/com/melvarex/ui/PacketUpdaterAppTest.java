package com.melvarex.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvarex.RepositoryStubServer;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Drives the real window on JavaFX's headless Monocle platform, so no display is needed. */
class PacketUpdaterAppTest {

    private static Stage stage;

    @BeforeAll
    static void openWindow() throws Exception {
        System.setProperty("glass.platform", "Monocle");
        System.setProperty("monocle.platform", "Headless");
        System.setProperty("prism.order", "sw");
        Platform.startup(() -> { });
        stage = onFx(() -> {
            Stage s = new Stage();
            new PacketUpdaterApp().start(s);
            return s;
        });
    }

    private static <T> T onFx(Callable<T> action) throws Exception {
        FutureTask<T> future = new FutureTask<>(action);
        Platform.runLater(future);
        return future.get();
    }

    /** Looks a control up by style class; called on the FX thread. */
    private static <T extends Node> T node(Class<T> type, String styleClass, int index) {
        return type.cast(stage.getScene().getRoot().lookupAll("." + styleClass).toArray()[index]);
    }

    private static Button button(String text) {
        return stage.getScene().getRoot().lookupAll(".button").stream().map(Button.class::cast)
                .filter(b -> b.getText().equals(text)).findFirst().orElseThrow();
    }

    /** The colour shown halfway along the progress bar; called on the FX thread. */
    private static Color progressBarMiddle() {
        Image shot = node(ProgressBar.class, "custom-progress", 0).snapshot(null, null);
        return shot.getPixelReader().getColor((int) shot.getWidth() / 2, (int) shot.getHeight() / 2);
    }

    private static String statusAfter(String buttonText, String until) throws Exception {
        onFx(() -> { button(buttonText).fire(); return null; });
        for (int i = 0; i < 600 && !onFx(() -> node(Label.class, "status-label", 0).getText()).matches(until); i++) {
            Thread.sleep(100);
        }
        return onFx(() -> node(Label.class, "status-label", 0).getText());
    }

    @Test
    void fetchLatestFillsTheFieldsAndRunShowsTheGeneratedClass() throws Exception {
        RepositoryStubServer.start();
        assertEquals("Jdoe's Packet Updater", onFx(stage::getTitle));
        assertTrue(onFx(() -> button("Save").isDisabled()));

        assertEquals("Latest: v1.12.7 rev 236", statusAfter("Fetch Latest", "Latest.*|Fetch failed"));
        assertEquals("1.12.7", onFx(() -> node(TextField.class, "text-field", 0).getText()));
        assertEquals("236", onFx(() -> node(TextField.class, "text-field", 1).getText()));

        assertEquals("Rev 236 complete", statusAfter("Run", "Rev.*|Failed|Crashed"));
        assertTrue(onFx(() -> node(TextArea.class, "results-area", 0).getText()).contains("OPNPC1_OBFUSCATEDNAME = \"ae\""));
        assertEquals("Done", onFx(() -> node(Label.class, "step-label", 0).getText()));
        assertFalse(onFx(() -> button("Save").isDisabled()));
        assertEquals(Color.web("#3574f0"), onFx(PacketUpdaterAppTest::progressBarMiddle));

        onFx(() -> { node(TextField.class, "text-field", 0).setText("0.0.1"); return null; });
        assertTrue(statusAfter("Run", "Rev.*|Failed.*|Crashed.*").startsWith("Failed: Downloading injected client failed: java.io.IOException: HTTP 404"));
        assertEquals("Failed", onFx(() -> node(Label.class, "step-label", 0).getText()));
        assertTrue(onFx(() -> node(TextArea.class, "results-area", 0).getText()).contains("at com.melvarex.ui.UpdaterPipeline"));
        assertNotEquals(Color.web("#3574f0"), onFx(PacketUpdaterAppTest::progressBarMiddle));

        RepositoryStubServer.pointAtClosedPort();
        assertEquals("Fetch failed", statusAfter("Fetch Latest", "Latest.*|Fetch failed"));
    }
}
