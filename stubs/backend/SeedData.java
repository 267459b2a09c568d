// Stands in for the configuration of the app's own backend (which can't be had here): the
// animals, breeds, colours and report reasons a real server is set up with, and a small
// gazetteer of the 48 classic wilayas' chief towns for the place search.
package backend;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

final class SeedData {

    /** One configured entry: an animal, breed, colour or report reason. */
    static final class Entry {
        final int id;
        final int animal;
        final String english, french, arabic;
        final String[] colors;

        Entry(int id, int animal, String english, String french, String arabic, String... colors) {
            this.id = id;
            this.animal = animal;
            this.english = english;
            this.french = french;
            this.arabic = arabic;
            this.colors = colors;
        }
    }

    /** A wilaya's chief town, which bears the wilaya's name. */
    static final class Place {
        final String name;
        final double lat, lon;

        Place(String name, double lat, double lon) {
            this.name = name;
            this.lat = lat;
            this.lon = lon;
        }
    }

    static final List<Entry> ANIMALS = new ArrayList<Entry>();
    static final List<Entry> BREEDS = new ArrayList<Entry>();
    static final List<Entry> COLORS = new ArrayList<Entry>();
    static final List<Entry> POST_REASONS = new ArrayList<Entry>();
    static final List<Entry> PROFILE_REASONS = new ArrayList<Entry>();
    static final List<Entry> CHAT_REASONS = new ArrayList<Entry>();
    static final List<Place> PLACES = new ArrayList<Place>();

    static final int DOG = 1, CAT = 2, RABBIT = 3, FISH = 4;

    static {
        ANIMALS.add(new Entry(CAT, 0, "Cats", "Chats", "قطط"));
        ANIMALS.add(new Entry(DOG, 0, "Dogs", "Chiens", "كلاب"));
        ANIMALS.add(new Entry(RABBIT, 0, "Rabbits", "Lapins", "أرانب"));
        ANIMALS.add(new Entry(FISH, 0, "Fish", "Poissons", "أسماك"));

        breed(CAT, "Domestic (mixed)", "Domestique (croisé)", "منزلي (هجين)");
        breed(CAT, "European Shorthair", "Européen", "أوروبي قصير الشعر");
        breed(CAT, "Persian", "Persan", "فارسي");
        breed(CAT, "Siamese", "Siamois", "سيامي");
        breed(CAT, "Maine Coon", "Maine Coon", "ماين كون");
        breed(CAT, "British Shorthair", "British Shorthair", "بريطاني قصير الشعر");
        breed(CAT, "Sphynx", "Sphynx", "سفينكس");
        breed(DOG, "Mixed breed", "Croisé", "هجين");
        breed(DOG, "Sloughi", "Sloughi", "سلوقي");
        breed(DOG, "German Shepherd", "Berger allemand", "الراعي الألماني");
        breed(DOG, "Labrador Retriever", "Labrador", "لابرادور");
        breed(DOG, "Golden Retriever", "Golden Retriever", "غولدن ريتريفر");
        breed(DOG, "Rottweiler", "Rottweiler", "روت وايلر");
        breed(DOG, "Siberian Husky", "Husky sibérien", "هاسكي سيبيري");
        breed(RABBIT, "Holland Lop", "Bélier hollandais", "هولندي متدلي الأذنين");
        breed(RABBIT, "Netherland Dwarf", "Nain néerlandais", "قزم هولندي");
        breed(RABBIT, "Angora", "Angora", "أنغورا");
        breed(RABBIT, "Rex", "Rex", "ريكس");
        breed(FISH, "Goldfish", "Poisson rouge", "السمكة الذهبية");
        breed(FISH, "Betta", "Combattant", "سمكة المقاتل");
        breed(FISH, "Guppy", "Guppy", "غوبي");
        breed(FISH, "Koi", "Carpe koï", "كوي");

        color(CAT, "Black", "Noir", "أسود", "#000000");
        color(CAT, "White", "Blanc", "أبيض", "#FFFFFF");
        color(CAT, "Orange", "Roux", "برتقالي", "#E08A2E");
        color(CAT, "Grey", "Gris", "رمادي", "#8E8E8E");
        color(CAT, "Tabby", "Tigré", "مخطط", "#8B5A2B", "#3B2A1A");
        color(CAT, "Black and white", "Noir et blanc", "أسود وأبيض", "#000000", "#FFFFFF");
        color(CAT, "Calico", "Tricolore", "ثلاثي الألوان", "#FFFFFF", "#E08A2E", "#000000");
        color(DOG, "Black", "Noir", "أسود", "#000000");
        color(DOG, "White", "Blanc", "أبيض", "#FFFFFF");
        color(DOG, "Brown", "Marron", "بني", "#7B4A24");
        color(DOG, "Golden", "Doré", "ذهبي", "#D4A04C");
        color(DOG, "Grey", "Gris", "رمادي", "#8E8E8E");
        color(DOG, "Black and tan", "Noir et feu", "أسود وبني", "#000000", "#A0522D");
        color(RABBIT, "White", "Blanc", "أبيض", "#FFFFFF");
        color(RABBIT, "Grey", "Gris", "رمادي", "#8E8E8E");
        color(RABBIT, "Brown", "Marron", "بني", "#7B4A24");
        color(RABBIT, "Black and white", "Noir et blanc", "أسود وأبيض", "#000000", "#FFFFFF");
        color(FISH, "Orange", "Orange", "برتقالي", "#FF8C00");
        color(FISH, "Red", "Rouge", "أحمر", "#D32F2F");
        color(FISH, "Blue", "Bleu", "أزرق", "#1E88E5");
        color(FISH, "Multicolour", "Multicolore", "متعدد الألوان", "#FF8C00", "#FFFFFF", "#000000");

        reason(POST_REASONS, "Spam", "Spam", "رسائل مزعجة");
        reason(POST_REASONS, "Animal trafficking", "Trafic d'animaux", "الاتجار بالحيوانات");
        reason(POST_REASONS, "Fake or misleading post", "Annonce fausse ou trompeuse", "منشور مزيف أو مضلل");
        reason(POST_REASONS, "Animal cruelty", "Maltraitance animale", "قسوة على الحيوانات");
        reason(POST_REASONS, "Inappropriate content", "Contenu inapproprié", "محتوى غير لائق");
        reason(POST_REASONS, "Other", "Autre", "أخرى");
        reason(PROFILE_REASONS, "Fake account", "Faux compte", "حساب مزيف");
        reason(PROFILE_REASONS, "Scam", "Arnaque", "احتيال");
        reason(PROFILE_REASONS, "Harassment", "Harcèlement", "تحرش");
        reason(PROFILE_REASONS, "Impersonation", "Usurpation d'identité", "انتحال شخصية");
        reason(PROFILE_REASONS, "Other", "Autre", "أخرى");
        reason(CHAT_REASONS, "Spam", "Spam", "رسائل مزعجة");
        reason(CHAT_REASONS, "Harassment or insults", "Harcèlement ou insultes", "تحرش أو إهانات");
        reason(CHAT_REASONS, "Scam attempt", "Tentative d'arnaque", "محاولة احتيال");
        reason(CHAT_REASONS, "Inappropriate content", "Contenu inapproprié", "محتوى غير لائق");
        reason(CHAT_REASONS, "Other", "Autre", "أخرى");

        place("Adrar", 27.874, -0.294);
        place("Chlef", 36.165, 1.334);
        place("Laghouat", 33.800, 2.865);
        place("Oum El Bouaghi", 35.875, 7.113);
        place("Batna", 35.556, 6.174);
        place("Béjaïa", 36.750, 5.084);
        place("Biskra", 34.850, 5.728);
        place("Béchar", 31.617, -2.217);
        place("Blida", 36.470, 2.828);
        place("Bouira", 36.375, 3.900);
        place("Tamanrasset", 22.785, 5.523);
        place("Tébessa", 35.404, 8.124);
        place("Tlemcen", 34.878, -1.315);
        place("Tiaret", 35.371, 1.317);
        place("Tizi Ouzou", 36.712, 4.046);
        place("Alger", 36.753, 3.042);
        place("Djelfa", 34.673, 3.263);
        place("Jijel", 36.820, 5.766);
        place("Sétif", 36.190, 5.410);
        place("Saïda", 34.830, 0.152);
        place("Skikda", 36.876, 6.909);
        place("Sidi Bel Abbès", 35.190, -0.630);
        place("Annaba", 36.900, 7.767);
        place("Guelma", 36.462, 7.426);
        place("Constantine", 36.365, 6.615);
        place("Médéa", 36.264, 2.753);
        place("Mostaganem", 35.931, 0.089);
        place("M'Sila", 35.706, 4.542);
        place("Mascara", 35.398, 0.140);
        place("Ouargla", 31.949, 5.325);
        place("Oran", 35.697, -0.633);
        place("El Bayadh", 33.683, 1.017);
        place("Illizi", 26.483, 8.467);
        place("Bordj Bou Arréridj", 36.073, 4.761);
        place("Boumerdès", 36.766, 3.477);
        place("El Tarf", 36.767, 8.314);
        place("Tindouf", 27.674, -8.147);
        place("Tissemsilt", 35.607, 1.811);
        place("El Oued", 33.368, 6.867);
        place("Khenchela", 35.436, 7.143);
        place("Souk Ahras", 36.286, 7.951);
        place("Tipaza", 36.589, 2.447);
        place("Mila", 36.450, 6.264);
        place("Aïn Defla", 36.264, 1.968);
        place("Naâma", 33.267, -0.317);
        place("Aïn Témouchent", 35.297, -1.140);
        place("Ghardaïa", 32.490, 3.673);
        place("Relizane", 35.737, 0.556);
    }

    private SeedData() {
    }

    private static void breed(int animal, String en, String fr, String ar) {
        BREEDS.add(new Entry(BREEDS.size() + 1, animal, en, fr, ar));
    }

    private static void color(int animal, String en, String fr, String ar, String... hex) {
        COLORS.add(new Entry(COLORS.size() + 1, animal, en, fr, ar, hex));
    }

    private static void reason(List<Entry> list, String en, String fr, String ar) {
        list.add(new Entry(list.size() + 1, 0, en, fr, ar));
    }

    private static void place(String name, double lat, double lon) {
        PLACES.add(new Place(name, lat, lon));
    }

    static Entry find(List<Entry> list, int id) {
        for (Entry e : list) {
            if (e.id == id) {
                return e;
            }
        }
        return null;
    }

    /** Lower case, accents and everything but letters and digits removed: "Béjaïa" -> "bejaia". */
    static String norm(String s) {
        String d = Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD);
        return d.replaceAll("\\p{M}", "").toLowerCase().replaceAll("[^a-z0-9]", "");
    }

    /** The chief town whose name matches, ignoring case, accents, spaces and a leading code; or null. */
    static Place findPlace(String name) {
        String n = norm(name).replaceAll("^[0-9]+", "");
        if (n.isEmpty()) {
            return null;
        }
        if (n.equals("algiers") || n.equals("eldjazair")) {
            n = "alger";
        }
        for (Place p : PLACES) {
            if (norm(p.name).equals(n)) {
                return p;
            }
        }
        return null;
    }
}
