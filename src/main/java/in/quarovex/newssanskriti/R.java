package in.quarovex.newssanskriti;

public final class R {

    private R() {
    }

    public static final class color {
        public static int wine = 0x7f020004;

        private color() {
        }
    }

    public static final class drawable {
        public static int diya = 0x7f040000;
        public static int folio = 0x7f040001;

        private drawable() {
        }
    }

    public static final class xml {
        public static int release_paths = 0x7f0b0000;

        private xml() {
        }
    }
}
