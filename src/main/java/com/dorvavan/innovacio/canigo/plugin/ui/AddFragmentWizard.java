package com.dorvavan.innovacio.canigo.plugin.ui;

import com.dorvavan.innovacio.canigo.plugin.PropertyWrapper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.databinding.Binding;
import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Assistent per afegir un element: primer es demana l'identificador, amb el qual es crea
 * l'element (nouElement) i s'inicialitza; després se n'editen les propietats. En acabar s'afegeix
 * (addElement) i la pàgina queda bruta.
 *
 * @param <E> el tipus de l'element que s'afegeix
 */
public abstract class AddFragmentWizard<E> extends Wizard {

	private final AbstractCanigoFormPage page;
	private final String identificadorInicial;
	private E element;
	private String identificadorCreat;
	private Text identificador;
	private FormToolkit toolkit;
	private final DataBindingContext bindingContext = new DataBindingContext();
	private final Map<String, Binding> bindings = new HashMap<String, Binding>();

	/**
	 * @param page                 pàgina de l'editor on s'afegeix
	 * @param identificadorInicial identificador que es proposa (pot ser null)
	 */
	public AddFragmentWizard(AbstractCanigoFormPage page, String identificadorInicial) {
		this.page = page;
		this.identificadorInicial = identificadorInicial;
	}

	/** Crea l'element a partir del seu identificador, sense afegir-lo. */
	public abstract E nouElement(String nom);

	/** Prepara l'element abans de mostrar-lo. */
	public abstract void initialize(E nouElement);

	/** Afegeix l'element al seu fitxer. */
	public abstract void addElement(E nouElement);

	/** Les propietats de l'element que es mostren per editar. */
	public abstract Collection<PropertyWrapper> wrapProperties(E nouElement);

	/** El títol de l'assistent. */
	protected abstract String getText();

	@Override
	public void addPages() {
		setWindowTitle(getText());
		addPage(new IdentificadorPage());
		addPage(new PropietatsPage());
	}

	@Override
	public boolean canFinish() {
		return identificador != null && !identificador.isDisposed() && identificador.getText().trim().length() > 0;
	}

	@Override
	public boolean performFinish() {
		preparaElement();
		addElement(element);
		if (page != null) {
			page.setDirty(true);
			// Les llistes de la pàgina tenen una fila més quan el diàleg s'ha tancat i s'han
			// refrescat: llavors es torna a distribuir el formulari.
			if (page.getManagedForm() != null) {
				final ScrolledForm pageForm = page.getManagedForm().getForm();
				pageForm.getDisplay().asyncExec(() -> {
					if (!pageForm.isDisposed()) {
						pageForm.getBody().layout(true, true);
						pageForm.reflow(true);
					}
				});
			}
		}
		return true;
	}

	@Override
	public void dispose() {
		bindingContext.dispose();
		if (toolkit != null) {
			toolkit.dispose();
		}
		super.dispose();
	}

	/**
	 * Crea l'element amb l'identificador escrit, només si encara no existeix per aquest
	 * identificador.
	 */
	private void preparaElement() {
		String id = identificador.getText().trim();
		if (element == null || !id.equals(identificadorCreat)) {
			element = nouElement(id);
			initialize(element);
			identificadorCreat = id;
		}
	}

	private final class IdentificadorPage extends WizardPage {

		IdentificadorPage() {
			super("identificador");
			setTitle(getText());
			setDescription("Identificador del nou element");
		}

		public void createControl(Composite parent) {
			Composite container = new Composite(parent, SWT.NONE);
			container.setLayout(new GridLayout(2, false));
			new Label(container, SWT.NONE).setText("Identificador:");
			identificador = new Text(container, SWT.SINGLE | SWT.BORDER);
			identificador.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			identificador.setText(identificadorInicial != null ? identificadorInicial : "");
			identificador.addModifyListener(e -> setPageComplete(canFinish()));
			setPageComplete(canFinish());
			setControl(container);
		}

		@Override
		public IWizardPage getNextPage() {
			if (canFinish()) {
				preparaElement();
			}
			return super.getNextPage();
		}
	}

	private final class PropietatsPage extends WizardPage {
		private Composite client;
		private ScrolledForm form;

		PropietatsPage() {
			super("propietats");
			setTitle(getText());
			setDescription("Propietats del nou element");
		}

		public void createControl(Composite parent) {
			Composite container = new Composite(parent, SWT.NONE);
			container.setLayout(new GridLayout());
			toolkit = new FormToolkit(container.getDisplay());
			form = toolkit.createScrolledForm(container);
			form.setLayoutData(new GridData(GridData.FILL_BOTH));
			Composite body = form.getBody();
			body.setLayout(new GridLayout(1, true));
			page.createSection(toolkit, body, getText(), new AbstractCanigoFormPage.SectionDefinition() {
				public void defineSection(Section toBeDefined, Composite sectionClient) {
					client = sectionClient;
				}
			}, 3);
			setControl(container);
		}

		@Override
		public void setVisible(boolean visible) {
			if (visible && element != null) {
				AbstractCanigoFormPage.bindProperties(page, bindings, wrapProperties(element), bindingContext, client, toolkit,
						null, null, true, false);
				form.reflow(true);
			}
			super.setVisible(visible);
		}
	}
}
