package org.evrebex.link;

public final class R {
    
    private R() {
        // This class is not publicly instantiable
    }
    
    public static final class drawable {
        
        private drawable() {
            // This class is not publicly instantiable
        }
        
        public static int link_camera = 2130968582;

        public static int link_cog = 2130968583;

        public static int link_logo = 2130968584;

    }
    
    public static final class string {
        private string() {
            // This class is not publicly instantiable
        }
        
        public static int app_name = 2131296257;

    }
    
    public static final class style {
        private style() {
            // This class is not publicly instantiable
        }
        
        public static int Theme_Link = 2131361802;

    }
}
