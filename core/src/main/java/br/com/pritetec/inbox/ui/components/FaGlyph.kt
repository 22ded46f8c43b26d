/*
 * Maps each named glyph to a Font Awesome codepoint and turns that codepoint into text on demand.
 * Callers pick an entry and read primary or secondary. Both are getters that call
 * codePointToString on every access, with no cached state between calls. faName holds the
 * kebab-case name beside each code. Entries are constants, so the computed properties only ever
 * see a code fixed at declaration, and that keeps every result inside the ranges noted below.
 */
package br.com.pritetec.inbox.ui.components

/**
 * Glifos Font Awesome usados no app.
 *
 * Cada [code] é o codepoint do ícone na área de uso privado (PUA) do BMP;
 * [primary] o devolve como String. [secondary] aponta para o mesmo ícone
 * deslocado em [SECONDARY_OFFSET].
 */
enum class FaGlyph(val faName: String, val code: Int) {
    /**
     * Every code must stay at or below 0xFFFF. That keeps primary a single char and keeps code
     * plus SECONDARY_OFFSET within 0x10FFFF, the highest valid codepoint.
     */
    Inbox("inbox", 0xF01C),
    /**
     * No two entries share a code, so each primary or secondary string belongs to exactly one
     * entry. A new code should be checked against the whole list to keep that true.
     */
    EnvelopesBulk("envelopes-bulk", 0xF674),
    PaperPlane("paper-plane", 0xF1D8),
    FilePen("file-pen", 0xF31C),
    BoxArchive("box-archive", 0xF187),
    TrashCan("trash-can", 0xF2ED),
    TrashCanArrowUp("trash-can-arrow-up", 0xF82A),
    Ban("ban", 0xF05E),

    Folder("folder", 0xF07B),
    FolderOpen("folder-open", 0xF07C),
    FolderPlus("folder-plus", 0xF65E),

    Pen("pen", 0xF304),
    Tags("tags", 0xF02C),
    Circle("circle", 0xF111),
    CirclePlus("circle-plus", 0xF055),
    Square("square", 0xF0C8),
    SquareCheck("square-check", 0xF14A),
    SquareMinus("square-minus", 0xF146),
    Bolt("bolt", 0xF0E7),
    CirclePause("circle-pause", 0xF28B),
    Robot("robot", 0xF544),
    MessageLines("message-lines", 0xF4A6),
    UserTag("user-tag", 0xF507),
    Building("building", 0xF1AD),
    CircleUser("circle-user", 0xF2BD),

    PenToSquare("pen-to-square", 0xF044),
    Reply("reply", 0xF3E5),
    ReplyAll("reply-all", 0xF122),
    Share("share", 0xF064),
    EnvelopeOpen("envelope-open", 0xF2B6),
    Envelope("envelope", 0xF0E0),
    /**
     * Sparkles at 0xF890 and TextSize at 0xF894 sit near the top of the range. Their secondary
     * codepoints are 0x10F890 and 0x10F894, both still below 0x10FFFF.
     */
    Sparkles("sparkles", 0xF890),
    Language("language", 0xF1AB),
    EllipsisVertical("ellipsis-vertical", 0xF142),
    RotateLeft("rotate-left", 0xF2EA),
    UserCheck("user-check", 0xF4FC),
    UserXmark("user-xmark", 0xF235),

    Star("star", 0xF005),
    Paperclip("paperclip", 0xF0C6),
    Tag("tag", 0xF02B),
    CircleCheck("circle-check", 0xF058),
    CircleXmark("circle-xmark", 0xF057),
    Clock("clock", 0xF017),

    MagnifyingGlass("magnifying-glass", 0xF002),
    Filter("filter", 0xF0B0),
    Bars("bars", 0xF0C9),
    TableColumns("table-columns", 0xF0DB),
    InboxOut("inbox-out", 0xF311),
    Wifi("wifi", 0xF1EB),
    WifiSlash("wifi-slash", 0xF6AC),
    TriangleExclamation("triangle-exclamation", 0xF071),
    ArrowsRotate("arrows-rotate", 0xF021),
    ChevronDown("chevron-down", 0xF078),
    ChevronUp("chevron-up", 0xF077),
    ChevronRight("chevron-right", 0xF054),
    ChevronsLeft("chevrons-left", 0xF323),
    ChevronsRight("chevrons-right", 0xF324),
    Xmark("xmark", 0xF00D),
    Check("check", 0xF00C),
    ArrowLeft("arrow-left", 0xF060),
    ArrowUp("arrow-up", 0xF062),

    TextSize("text-size", 0xF894),
    UserGear("user-gear", 0xF4FE),

    Gear("gear", 0xF013),
    Keyboard("keyboard", 0xF11C),
    UserPlus("user-plus", 0xF234),
    RightFromBracket("right-from-bracket", 0xF2F5),
    PowerOff("power-off", 0xF011),

    Eye("eye", 0xF06E),
    EyeSlash("eye-slash", 0xF070),

    MagnifyingGlassMinus("magnifying-glass-minus", 0xF010),
    MagnifyingGlassPlus("magnifying-glass-plus", 0xF00E),
    Moon("moon", 0xF186),
    Sun("sun", 0xF185),
    CircleHalfStroke("circle-half-stroke", 0xF042),

    AddressCard("address-card", 0xF2BB),
    User("user", 0xF007),
    CommentDots("comment-dots", 0xF4AD),
    MessagePlus("message-plus", 0xF4A8),
    ClockRotateLeft("clock-rotate-left", 0xF1DA),

    ListUl("list-ul", 0xF0CA),
    ListOl("list-ol", 0xF0CB),
    QuoteLeft("quote-left", 0xF10D),
    Link("link", 0xF0C1),
    Eraser("eraser", 0xF12D),
    Signature("signature", 0xF5B7),
    AlignLeft("align-left", 0xF036),
    AlignCenter("align-center", 0xF037),
    AlignRight("align-right", 0xF038),
    FloppyDisk("floppy-disk", 0xF0C7),
    Download("download", 0xF019),
    ArrowUpRightFromSquare("arrow-up-right-from-square", 0xF08E),
    Image("image", 0xF03E),

    FileImport("file-import", 0xF56F),
    Utensils("utensils", 0xF2E7),

    Burger("burger", 0xF805),
    PizzaSlice("pizza-slice", 0xF818),
    MugHot("mug-hot", 0xF7B6),
    HatChef("hat-chef", 0xF86B),
    WineGlass("wine-glass", 0xF4E3),
    TowerBroadcast("tower-broadcast", 0xF519),
    /**
     * Radio has the highest code, 0xF8D7, so it gives the largest secondary codepoint: 0xF8D7 +
     * 0x100000 = 0x10F8D7. That stays inside plane 16's private use area, U+100000 to U+10FFFD.
     */
    Radio("radio", 0xF8D7),
    Microphone("microphone", 0xF130),
    Headphones("headphones", 0xF025),
    Music("music", 0xF001),
    Podcast("podcast", 0xF2CE),
    ChampagneGlasses("champagne-glasses", 0xF79F),
    CakeCandles("cake-candles", 0xF1FD),
    Gift("gift", 0xF06B),
    MasksTheater("masks-theater", 0xF630),
    Ticket("ticket", 0xF145),
    Store("store", 0xF54E),
    CartShopping("cart-shopping", 0xF07A),
    BagShopping("bag-shopping", 0xF290),
    Shirt("shirt", 0xF553),
    House("house", 0xF015),
    Key("key", 0xF084),
    Car("car", 0xF1B9),
    Truck("truck", 0xF0D1),
    HeartPulse("heart-pulse", 0xF21E),
    Stethoscope("stethoscope", 0xF0F1),
    Tooth("tooth", 0xF5C9),
    GraduationCap("graduation-cap", 0xF19D),
    Book("book", 0xF02D),
    Futbol("futbol", 0xF1E3),
    Dumbbell("dumbbell", 0xF44B),
    PersonRunning("person-running", 0xF70C),
    Plane("plane", 0xF072),
    Suitcase("suitcase", 0xF0F2),
    UmbrellaBeach("umbrella-beach", 0xF5CA),
    MapLocationDot("map-location-dot", 0xF5A0),
    Paw("paw", 0xF1B0),
    Camera("camera", 0xF030),
    Video("video", 0xF03D),
    Film("film", 0xF008),
    Newspaper("newspaper", 0xF1EA),
    Code("code", 0xF121),
    CircleQuestion("circle-question", 0xF059),
    /**
     * Each sort direction in these pairs (wide/short, A-Z, 1-9) has its own code. No entry's code
     * is derived from another's.
     */
    ArrowDownWideShort("arrow-down-wide-short", 0xF160),
    ArrowDownShortWide("arrow-down-short-wide", 0xF884),
    ArrowDownAZ("arrow-down-a-z", 0xF15D),
    ArrowDownZA("arrow-down-z-a", 0xF881),
    ArrowDown19("arrow-down-1-9", 0xF162),
    ArrowDown91("arrow-down-9-1", 0xF886),
    Play("play", 0xF04B),
    Pause("pause", 0xF04C),
    VolumeHigh("volume-high", 0xF028),
    VolumeXmark("volume-xmark", 0xF6A9),
    ChevronLeft("chevron-left", 0xF053),
    Expand("expand", 0xF065),
    UpRightAndDownLeftFromCenter("up-right-and-down-left-from-center", 0xF424),
    DownLeftAndUpRightToCenter("down-left-and-up-right-to-center", 0xF422),
    Laptop("laptop", 0xF109),
    PiggyBank("piggy-bank", 0xF4D3),
    ChartLine("chart-line", 0xF201),
    Coins("coins", 0xF51E),
    Shield("shield", 0xF132),
    Lock("lock", 0xF023),
    Briefcase("briefcase", 0xF0B1),
    Scissors("scissors", 0xF0C4),
    Hammer("hammer", 0xF6E3),
    Palette("palette", 0xF53F),
    Leaf("leaf", 0xF06C),
    Plus("plus", 0xF067),
    Minus("minus", 0xF068),
    Copy("copy", 0xF0C5),
    Clone("clone", 0xF24D),
    Clipboard("clipboard", 0xF328),
    Globe("globe", 0xF0AC),
    Rotate("rotate", 0xF2F1),
    /**
     * Split is the only entry below 0xF000. Its secondary is 0xE254 + 0x100000 = 0x10E254, the
     * smallest secondary codepoint in the enum.
     */
    Split("split", 0xE254),
    /**
     * The semicolon closes the entry list, so new glyphs go above it. All codes here lie between
     * 0xE254 and 0xF8D7, inside the BMP private use area.
     */
    ;

    /** Mesmo glifo deslocado para o plano suplementar (code + [SECONDARY_OFFSET]). */
    val secondary: String get() = codePointToString(code + SECONDARY_OFFSET)

    /**
     * Passes code unchanged, so Inbox yields the text for U+F01C. secondary differs here: its
     * codepoint is always above 0xFFFF, so a Kotlin String holding it needs a surrogate pair of
     * two UTF-16 chars.
     */
    val primary: String get() = codePointToString(code)

    companion object {
        // Adding 0x100000 to any code at or below 0xFFFF causes no carry into the low 16 bits, so
        // the glyph lands in plane 16 with those bits unchanged. For example, 0xF01C becomes
        // 0x10F01C, and the two forms of one glyph differ only in the plane digit. Being const,
        // the value is inlined at compile time wherever it is used.
        const val SECONDARY_OFFSET = 0x100000
    }
}
