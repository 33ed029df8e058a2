/*
 * STAND-IN for the ad service, which is not rebuilt here: the "Sponsored" button only tells, in the
 * launcher's language, that no sponsored offer is available.
 */
import java.util.function.BinaryOperator;

import javax.swing.JButton;
import javax.swing.JOptionPane;

final class LauncherPromotions {
	private final String game;
	private final BinaryOperator<String> text;

	LauncherPromotions(String game, BinaryOperator<String> text) {
		this.game = game;
		this.text = text;
	}

	void attach(JButton button) {
		button.addActionListener(event -> JOptionPane.showMessageDialog(button,
			text.apply("Зараз немає рекламних пропозицій.", "No sponsored offer is available right now."), game, JOptionPane.INFORMATION_MESSAGE));
	}
}
