package edu.melvatix.websail.el.wikifier.feature;

import edu.melvatix.websail.el.models.FeatureValue;

import java.util.Comparator;
import java.util.HashSet;

// This class provides a comparator to sort FeatureValue objects
// by their corresponding Double value. It also takes into account
// which end of the scale holds the best ranking based on the knowledge
// of the FeatureValue
public class FeatureComparator implements Comparator<FeatureValue>{
    String featureName;
    /**
     * -1 flips the order for features where lower values are better.
     */
    int modifier = 1;
    
    public FeatureComparator(String featureName){
        this.featureName = featureName;
        if (negativeFeatures.contains(featureName)){
            modifier = -1;
        }
    }
    
    
    /**
     * Compares its two arguments for order.  Returns a negative
     * integer, zero, or a positive integer as the first argument is
     * less than, equal to, or greater than the second.<p>
     * <p/>
     *
     * @param fv1 the first FeatureValue to be compared.
     * @param fv2 the second FeatureValue to be compared.
     * @return a negative integer, zero, or a positive integer as the
     * first argument is less than, equal to, or greater than the
     * second.
     */
    @Override
	public int compare(FeatureValue fv1, FeatureValue fv2){
        // A missing value maps to 1 and sorts after present values. The modifier does not change
        // this.
        Integer fv1Missing = (fv1.getIsMissing()==true)?1:0;
        Integer fv2Missing = (fv2.getIsMissing()==true)?1:0;
        
        //choose the FeatureValue that is not missing that feature
        int result = fv1Missing.compareTo(fv2Missing);
        if (result != 0) return result;
        
        // reverse order values so that higher values are less than
        // lower values
        result = fv2.getValue().compareTo(fv1.getValue());
        result = result * modifier;
        return result;
    }

	public String getFeatureName() {
		return featureName;
	}

	public void setFeatureName(String featureName) {
		this.featureName = featureName;
	}
    
    /////////////////////Features where lower values are better//////////////////
    public final static HashSet <String> negativeFeatures;
    static {
        negativeFeatures = new HashSet<String>();
        negativeFeatures.add("surface.editDistance");
        negativeFeatures.add("existing_link.distance_any");
        negativeFeatures.add("existing_link.distance_after");
        negativeFeatures.add("existing_link.distance_before");
        negativeFeatures.add("ie.rank");
    }
}
