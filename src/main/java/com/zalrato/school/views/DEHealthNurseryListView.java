package com.zalrato.school.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.error.DEServiceError;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.views.DETextView;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;
import com.zalrato.school.controlers.DEServiceGenericSchool;
import com.zalrato.school.models.DEStudent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DEHealthNurseryListView extends Activity implements DEServiceFragment.ServiceCallback {

    //Guarda referência para o elemento em branco na lista
    DEStudent blankStudent = null;



    //Cria uma lista para armazenar os alunos (array)
    ArrayList<DEStudent> students = new ArrayList<DEStudent>();
    //Guarda o último termo buscado
    String searchTerm = "";
    int loadGeneration = 0;
    int pendingOffset = -1;
    //Botão da barra de botões para a função de busca
    DESearchButton searchButton;

    //Adaptador que converte o vetor de alunos para as visões usadas pela lista
    BaseAdapter listAdapter = new BaseAdapter() {

        //tamanho do conjuto de dados  - list
        @Override
        public int getCount() {
            // The row count is only the students list, so the first item of each response, held in
            // blankStudent, never appears as a row.
            return students.size();
        }

        //QUAL ELEMENTO DADA UMA POSIÇÃO DA LISTA-- 
        //MANDA ELE PREENCHER QUAL ELEMENTO_Na POSIÇÃO <position> DA MINHA LISTA
        @Override
        public Object getItem(int position) {
            return students.get(position);
        }

        //O id do item é a própria posição
        @Override
        public long getItemId(int position) {
            return position;
        }

        //metodo que calcula valores e preenche a lista
        //QUAL LAYOUT (ITEM) É PARA SER USADO NA POSIÇÃO position, E QUALQUER OUTRA COISA
        //RETORNADO UMA NOVA VIEW - LAYOUTtemplate com dados referentes aquele item!
        //parent --> REFERÊNCIA PARA O CONJUNTO
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            //o UI DEVE SER REUTILIZADO QUANDO ESTA SENDO RECONSTRUIO!i
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Rows are inflated only when there is no recycled view to reuse, so every field
                // below must be set on each call.
                row = inflater.inflate(R.layout.row_nursery_list_item, parent, false);
            }

            //Corrige o item para apresentar os dados do aluno da posição :position
            final DEStudent student = students.get(position);


            ((DETextView) row.findViewById(R.id.studentName)).setText(student.getName());
            student.putInImageView((ImageView) row.findViewById(R.id.studentImage), DEHealthNurseryListView.this);
            
            // The time shown here comes from the "batch" field, which onResponseOk stores through
            // setComments.
            DETextView tvNurseryTime = (DETextView) row.findViewById(R.id.nurseryTime);
            String dateTimeNursey = student.getComments();
            
            // When comments are null or empty, the time view is cleared, so a reused row
            // does not keep the text it already had.
            if (dateTimeNursey != null && !dateTimeNursey.isEmpty()){
            	// Converts "yyyy-MM-dd'T'HH:mm:ss" to "dd/MM/yyyy HH:mm", so the seconds are
            	// dropped.
            	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            	SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
            	try {
					Date dateNursery = sdf.parse(dateTimeNursey);
					tvNurseryTime.setText(sdf2.format(dateNursery));
				} catch (ParseException e) {
					// If the text does not match the input pattern, it is shown unchanged instead
					// of failing the row.
					tvNurseryTime.setText(dateTimeNursey);
				}
            } else {
            	tvNurseryTime.setText("");
            }

            return row;
        }

    };


    //metodo criar e dar inicio a actividade
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables the up arrow in the action bar; pressing it ends up in the android.R.id.home
        // case, which finishes with RESULT_CANCELED.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.view_health_nursery_list);

        //Obtém a lista e atribui-lhe os eventos e adaptadores
        final ListView nurseryList = (ListView) findViewById(R.id.nurseryList);
        nurseryList.setAdapter(listAdapter);
        nurseryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(DEHealthNurseryListView.this, DEHealthNurseryDetailView.class);
                // The detail view gets the full source JSON of the tapped student as a string, not
                // just selected fields.
                intent.putExtra("nurseryJson", students.get(position).getSourceJSON().toString());
                startActivity(intent);
            }
        });
        nurseryList.setOnScrollListener(new DEProgressiveLoadScrollHandler() {

            @Override
            protected void onReachTop() {
                // The offset passed is the number of students already held, not a page number.
                if (pendingOffset == students.size())
                    return;
                loadListData(searchTerm, students.size());
            }

            @Override
            protected void onReachBottom() {}
        });

        searchButton = (DESearchButton)findViewById(R.id.searchButton);
        searchButton.setSearchListener(new DESearchButton.SearchListener() {

            @Override
            public void onCancelSearch() {
                searchTerm = "";
                loadGeneration++;
                students.clear();
                // Clears the list and term, then loads from offset 0 with no search term.
                loadListData(searchTerm, 0);
                listAdapter.notifyDataSetChanged();
            }

            @Override
            public void onActivateSearch() {}

            @Override
            public void onDeactivateSearch() {}

            @Override
            public void onSearch(String searchTerm) {
                DEHealthNurseryListView.this.searchTerm = searchTerm;
                loadGeneration++;
                students.clear();
                // A new search always starts again from offset 0, with the old rows dropped first.
                loadListData(DEHealthNurseryListView.this.searchTerm, 0);
                listAdapter.notifyDataSetChanged();
            }

        });

    }

    @Override
    protected void onResume() {
        // cancelSearch runs on every resume, including the first one after onCreate.
        searchButton.cancelSearch();
        super.onResume();
    }

    /**
     * Completa a lista com dados de acordo com o termo
     * buscado e a posição inicial requerida
     * @param searchTerm
     * @param pageIndex
     */
    void loadListData(final String searchTerm, final int pageIndex){

        final ProgressBar progress = (ProgressBar) findViewById(R.id.progressBar);
        // The spinner is hidden again on the UI thread in both the error and the success path.
        progress.setVisibility(View.VISIBLE);
        final int generation = loadGeneration;
        pendingOffset = pageIndex;

        new DEServiceGenericSchool(this) {

            @Override
            public void onResponseError(DEServiceError error) {
                runOnUiThread(new Runnable() {

                    public void run() {
                        if (generation == loadGeneration)
                            pendingOffset = -1;
                        progress.setVisibility(View.GONE);
                    }
                });
                super.onResponseError(error);
            }

            @Override
            public void onResponseOk(JSONObject json) throws JSONException {
                // A page asked for before the list was cleared is dropped.
                if (generation != loadGeneration)
                    return;
                pendingOffset = -1;
                JSONObject data = json.getJSONObject("data");
                JSONArray jsonArray = data.getJSONArray("items");
                for(int i=0; i<jsonArray.length(); i++){
                    JSONObject jsonRaw = jsonArray.getJSONObject(i); 
                    DEStudent student = new DEStudent();   
                    student.setSourceJSON(jsonRaw);
                    // Each of these getters throws JSONException if its key is missing, ending the
                    // loop; students added before that point stay in the list.
                    student.setIdReference(jsonRaw.getInt("idReference"));
                    student.setName(jsonRaw.getString("name"));
                    student.setGender(jsonRaw.getString("gender"));
                    student.setThumbnailURL(jsonRaw.getString("thumbnailURL"));
                    student.setComments(jsonRaw.getString("batch"));
                    //Sendo que o primeiro será guardado em uma referência separada
                    if (i==0)
                        blankStudent = student;
                	else
                        students.add(student);
                }
                runOnUiThread(new Runnable() {

                    public void run() {
                        progress.setVisibility(View.GONE);
                        listAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void fillServiceParameters() throws JSONException {
                serviceAddress    = "https://school-backend.example/services/healthProtocol/healthProtocolService.php";
                serviceClassName  = "healthProtocolService";
                serviceMethodName = "getNurseryProtocol";
                serviceParameters.put("pageSize", 40);
                // pageOffset is sent as an item count; for example, after 39 rows the next request
                // starts at 39.
                serviceParameters.put("pageOffset", pageIndex);
                // searchTerm is sent only when it is non-null and non-empty.
                if (searchTerm!=null && !searchTerm.isEmpty())
                    serviceParameters.put("searchTerm", searchTerm);
            }
        }.doExecute();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try{
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_absence_list, menu);
        }catch(Exception e){
            // A failure while inflating is reported and shown in a dialog, and the result from
            // super is still returned.
            new DEBug(getClass().getSimpleName(), "onCreateOptionsMenu", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try{
            switch (item.getItemId()) {
            case R.id.menu_new:
            	 Intent intent = new Intent(this, DEHealthNurseryDetailView.class);
            	 // New only opens the detail view once a response has set blankStudent; before
            	 // that, the tap does nothing.
            	 if (blankStudent!=null){
	                 intent.putExtra("nurseryJson", blankStudent.getSourceJSON().toString());	                
	                 startActivity(intent);  
            	 }
                break;
            case android.R.id.home:
            	setResult(RESULT_CANCELED);
            	finish();
            	break;
            }
        }catch(Exception e){
            new DEBug(getClass().getSimpleName(), "onOptionsItemSelected", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
        // Returns true for every item id, including ones not handled above.
        return true;
    }

    
    @Override
	public void onServiceStart(DEServiceCaller caller) { }
	
	@Override
	public void onServiceFinish(DEServiceCaller caller) {
		listAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onServiceCancel(DEServiceCaller caller) { }
}
