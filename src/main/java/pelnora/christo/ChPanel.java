/*
 * Base for panels that also accept integer-coded commands through ChRunnable.
 */
package pelnora.christo;

import javax.swing.JPanel;

public abstract class ChPanel extends JPanel implements ChRunnable {}
