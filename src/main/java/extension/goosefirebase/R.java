package extension.goosefirebase;

public final class R
{
    public static final class drawable
    {
        public static int ic_stat_notify_default = 2131165325;
    }
}
