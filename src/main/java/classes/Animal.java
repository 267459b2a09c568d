/*
 * Builds and holds a static registry of animal types, each with three localized names, an icon, an
 * active flag and optional age labels. init must run before get_animal_by_id, which scans the list
 * that init fills. new_animal attaches age labels and range text only for ids 1 and 2. get picks
 * the name that matches the current language from Settings.
 */
package classes;

import android.content.Context;

import com.velbetra.adoptini.R;
import com.velbetra.adoptini.Settings;

import java.util.ArrayList;

public class Animal {

    public int id;

    public String arabic,english,french;
    public int posts_assigned_to;

    public boolean active;

    Context context;
    public String[] ages;
    public String[] ages_description;

    public int icon =0;

    /**
     * Falls back to english when the language is none of ar, fr or en.
     */
    public String get(){
        if(Settings.getLanguage().equals("ar"))
            return arabic;
        else if(Settings.getLanguage().equals("fr"))
            return french;
        else if(Settings.getLanguage().equals("en"))
            return english;

        return english;
    }

    static String gs(Context context, int id){
        return context.getString(id);
    }


    public static Animal new_animal(Context context, int id,String text,String french, String arabic,int icon,boolean active){



        Animal animal=new Animal();
        animal.id=id;
        animal.icon=icon;
        animal.arabic=arabic;
        animal.english=text;
        animal.french=french;
        animal.active=active;

        // Ids 2 and 1 get five age labels from string resources with matching range text. Ids 3
        // and 4 get empty label arrays, so ages_description stays null for them. Any other id
        // leaves both arrays null.
        if(id == 2) {
            animal.ages = new String[]{gs(context,R.string.kitten),gs(context,R.string.young),gs(context,R.string.mature), gs(context,R.string.adult), gs(context,R.string.senior)};
            animal.ages_description = new String[]{"< 6 months", "6 months to 2 years", "2 years to 6 years", "6 years to 10 years", "10 years+"};
        } else if(id == 1) {
            animal.ages = new String[]{gs(context,R.string.puppy),gs(context,R.string.young),gs(context,R.string.mature), gs(context,R.string.adult), gs(context,R.string.senior)};
            animal.ages_description = new String[]{"< 6 months", "6 months to 2 years", "2 years to 6 years", "6 years to 10 years", "10 years+"};
        }else if(id == 3) {
            //rabbits
            animal.ages = new String[]{};
        } else if(id == 4) {
            //fishes
            animal.ages = new String[]{};
        }

        return animal;
    }


    public static ArrayList<Animal> animals;


    public static void init(Context context){



        animals=new ArrayList<>();

        String cat=gs(context,R.string.cats);
        String dog=gs(context,R.string.dogs);
        String rabbit=gs(context,R.string.rabbits);
        String fish=gs(context,R.string.fishes);


        // Each entry passes one localized string as its english, french and arabic name, so get
        // returns the same text in every language. Only ids 2 and 1 are marked active.
        animals.add(new_animal( context,2,cat,cat,cat,
                R.drawable.cat,true));

        animals.add(new_animal( context,1,dog,dog,dog,
                R.drawable.dog,true));
        animals.add(new_animal( context,3,rabbit,rabbit,rabbit,
                R.drawable.rabbit,false));
        animals.add(new_animal( context,4,fish,fish,fish,
                R.drawable.fish,false));



    }


    /**
     * Linear scan that returns the first entry with this id, or null when none matches. animals is
     * null until init has run.
     */
    public static Animal get_animal_by_id(int id){

        for (int i=0;i<animals.size();i++){
            if(animals.get(i).id == id){
                return animals.get(i);
            }
        }

        return null;
    }


}
