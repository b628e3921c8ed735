package billing;

import z2.b_2;

// Consume results are not handled.
public final class ConsumeListener implements b_2 {
}
