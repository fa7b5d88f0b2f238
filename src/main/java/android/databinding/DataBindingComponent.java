package android.databinding;

/**
 * The app's binding component: Data Binding hands it to every binding. No layout of the app uses
 * a binding adapter that needs an instance, so it declares no members.
 */
public interface DataBindingComponent {
}
