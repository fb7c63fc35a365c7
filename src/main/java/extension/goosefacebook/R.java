package extension.goosefacebook;

public final class R
{
    public static final class string
    {
        public static int facebook_app_id = 2131689555;
        public static int facebook_client_token = 2131689556;
        public static int fb_login_protocol_scheme = 2131689560;
        public static int app_name = 2131689500;
    }
}
